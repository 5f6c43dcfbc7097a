// Stand-in for the host platform: who is calling, in which org, tenant and account. The caller (the
// host's driver: the example, a test, a run) sets it; it is one context for the whole process, so
// worker threads see the context of the request that started them.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String client = "web";
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    /** Sets the context of the request being served. */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** "web" or "mobile". */
    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
