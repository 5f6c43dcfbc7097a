// Stand-in for the host platform: a data upgrade that the upgrade runner calls after the upgrade's SQL
// file has run (see kd.bos.host.Database.upgrade).
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
