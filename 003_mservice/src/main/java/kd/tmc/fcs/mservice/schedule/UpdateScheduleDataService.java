/*
 * Pre-SQL upgrade hook that, for each of two fixed schedule-property ids in turn, looks for an
 * enabled row whose modify time differs from a fixed date and deletes that id's row when none is
 * found; it returns null either way.
 */
package kd.tmc.fcs.mservice.schedule;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class UpdateScheduleDataService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (DataSet ds = DB.queryDataSet("UpdateScheduleDataService1", DBRouteConst.TMC, "select fid from t_fcs_scheduleprop where fid = 1824100899857912832 "
                + "and fenable = '1' and fmodifytime != to_date('2023-11-23 00:00:00');")) {
            // A count of zero means the row is missing, disabled or still at the fixed modify
            // time, so the delete removes it in the last two cases and touches nothing in the
            // first.
            if (ds.count("fid", true) == 0) {
                String SQL = "delete t_fcs_scheduleprop where fid = 1824100899857912832;";
                DB.execute(DBRoute.of("tmc"), SQL);
            }
        }

        try (DataSet ds2 = DB.queryDataSet("UpdateScheduleDataService2", DBRouteConst.TMC, "select fid from t_fcs_scheduleprop where fid = 1844144827625783296 "
                + "and fenable = '1' and fmodifytime != to_date('2023-12-20 00:00:00');")) {
            if (ds2.count("fid", true) == 0) {
                String SQL = "delete t_fcs_scheduleprop where fid = 1844144827625783296;";
                DB.execute(DBRoute.of("tmc"), SQL);
            }
        }
        return null;
    }
}
