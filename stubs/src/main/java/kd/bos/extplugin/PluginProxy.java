// Stand-in for the host platform: the proxy over the extension plug-ins of an extension point.
package kd.bos.extplugin;

public class PluginProxy<T> {
}
