// Stand-in for the host platform: what an upgrade reports; each log line is appended.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private final StringBuilder log = new StringBuilder();

    public void setLog(String line) {
        log.append(line).append('\n');
    }

    public String getLog() {
        return log.toString();
    }

    /** The level of the log ("warning"); the stand-in keeps the log alone. */
    public void setEl(String el) {
    }
}
