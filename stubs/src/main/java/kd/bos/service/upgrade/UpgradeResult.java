// Stand-in for the host platform: what an upgrade reports; each log line is appended.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private final StringBuilder log = new StringBuilder();
    private String el;

    public void setLog(String line) {
        log.append(line).append('\n');
    }

    public String getLog() {
        return log.toString();
    }

    /** The level of the log ("warning"). */
    public void setEl(String el) {
        this.el = el;
    }
}
