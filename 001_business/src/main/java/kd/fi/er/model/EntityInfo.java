/*
 * Immutable description of a downstream bill used by ErCommonUtils.isHasOnWayDownBill: its entity,
 * the entry holding the source-bill id, that id field, and the bill statuses that count as in
 * progress. Instances come only from Builder, whose setters chain and can be called in any order
 * before build.
 */
package kd.fi.er.model;

/**
 * 下游单据实体信息: 实体、分录、源单id字段及视为在途的单据状态
 */
public class EntityInfo {

    private final String entityName;

    private final String entryName;

    private final String sourceName;

    private final String[] statusNames;

    private EntityInfo(Builder builder) {
        this.entityName = builder.entityName;
        this.entryName = builder.entryName;
        this.sourceName = builder.sourceName;
        this.statusNames = builder.statusNames;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String[] getStatusNames() {
        return statusNames;
    }

    public static class Builder {

        private String entityName;

        private String entryName;

        private String sourceName;

        /**
         * Defaults to an empty array, so a builder that never calls statusName still yields a
         * non-null status list.
         */
        private String[] statusNames = new String[0];

        public Builder entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public Builder entryName(String entryName) {
            this.entryName = entryName;
            return this;
        }

        public Builder sourceName(String sourceName) {
            this.sourceName = sourceName;
            return this;
        }

        /**
         * The varargs array is kept as given and getStatusNames returns that same array, so
         * changing it afterwards alters the built EntityInfo.
         */
        public Builder statusName(String... statusNames) {
            this.statusNames = statusNames;
            return this;
        }

        /**
         * build checks nothing; entityName, entryName or sourceName left unset stay null.
         */
        public EntityInfo build() {
            return new EntityInfo(this);
        }
    }
}
