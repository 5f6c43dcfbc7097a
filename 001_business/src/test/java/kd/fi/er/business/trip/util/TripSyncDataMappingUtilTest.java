/*
 * Checks that saving trip sync data mappings inserts unknown mappings and updates known ones. It
 * also checks that the lookup maps, by number, by inner id and by record id, are kept apart by
 * data type. The store starts with one DIDI org mapping (record 1, inner id 10) and one DIDI user
 * mapping (record 2, inner id 11).
 */
package kd.fi.er.business.trip.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

public class TripSyncDataMappingUtilTest {

    @Before
    public void loadData() {
        Store.clear();
        Store.loadJson("{\"er_tripsync_datamapping\": [{\"id\": 1, \"server\": \"DIDI\", \"datatype\": \"bos_org\", \"number\": \"O1\", \"innerdataid\": 10, \"outdataid\": \"org-10\"},"
                + " {\"id\": 2, \"server\": \"DIDI\", \"datatype\": \"bos_user\", \"number\": \"E11\", \"innerdataid\": 11, \"outdataid\": \"u-11\"}]}");
    }

    /**
     * Builds a DIDI mapping model with createtime set to now and every other field taken from the
     * arguments.
     */
    private static TripSyncDataMappingModel mapping(String datatype, String number, long innerdataid, String outdataid) {
        TripSyncDataMappingModel model = new TripSyncDataMappingModel();
        model.setServer("DIDI");
        model.setDatatype(datatype);
        model.setCreatetime(new Date());
        model.setNumber(number);
        model.setInnerdataid(innerdataid);
        model.setOutdataid(outdataid);
        return model;
    }

    @Test
    public void insertsNewAndUpdatesExistingMappings() {
        // O1 with inner id 10 already exists, so only its outer id changes to org-10b; O2 is new.
        TripSyncDataMappingUtil.saveTripSyncDataMapping(List.of(mapping(TripSyncDataMappingUtil.ORG, "O1", 10L, "org-10b"),
                mapping(TripSyncDataMappingUtil.ORG, "O2", 12L, "org-12")));

        assertEquals(Map.of("O1", "org-10b", "O2", "org-12"), TripSyncDataMappingUtil.getNumDataMappingMap("DIDI", TripSyncDataMappingUtil.ORG));
        // Inner id 10 still maps to record 1, which shows the update kept the existing record.
        assertEquals(1L, TripSyncDataMappingUtil.getMappingDataId("DIDI", TripSyncDataMappingUtil.ORG).get(10L));
        // Saving org mappings is expected to leave the user mapping unchanged.
        assertEquals(Map.of(11L, "u-11"), TripSyncDataMappingUtil.getIdDataMappingMap("DIDI", TripSyncDataMappingUtil.USER));
    }

    @Test
    public void userMappingsAreUpdatedByTheirOwnType() {
        TripSyncDataMappingUtil.saveTripSyncDataMapping(List.of(mapping(TripSyncDataMappingUtil.USER, "E11", 11L, "u-11b"),
                mapping(TripSyncDataMappingUtil.USER, "E10", 10L, "u-10")));

        // One user mapping is updated and one is inserted, so three records are expected in total.
        assertEquals(3, QueryServiceHelper.query("er_tripsync_datamapping", "id", null).size());
        assertEquals(Map.of(11L, "u-11b", 10L, "u-10"), TripSyncDataMappingUtil.getIdDataMappingMap("DIDI", TripSyncDataMappingUtil.USER));
        // The org mapping has the same inner id 10 as the new user, yet it is expected to stay as
        // it was.
        assertEquals(Map.of(10L, "org-10"), TripSyncDataMappingUtil.getIdDataMappingMap("DIDI", TripSyncDataMappingUtil.ORG));
    }
}
