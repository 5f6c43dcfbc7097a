/*
 * Syncs settlement details for plane, hotel, train and meal orders through their checking DAOs and
 * checks the stored checking bills. The organisation, user, mapping and application data come from
 * AbstractOrderDaoTest. Each DAO is driven in the same order: setExistData with the server and the
 * order and checking entities, one generateData per model, then saveData. The expected values show
 * supplier ids, employee numbers and application numbers being resolved to user ids, an
 * organisation and a dinner scene.
 */
package kd.fi.er.business.trip.dao;

import static kd.fi.er.business.trip.dao.AbstractOrderDaoTest.stored;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;

public class AbstractCheckingDetailDaoTest {

    @Before
    public void loadData() {
        Store.clear();
        Store.loadJson(AbstractOrderDaoTest.DATA);
    }

    /**
     * Fills the fields shared by every detail: server XIECHENG, booker c10 (mapped to user 10 in
     * the shared data), a successful order and sort B; oaBillNum may be null.
     */
    private static <T extends AbstractCheckingBillDetailModel> T detail(T model, String orderNum, String oaBillNum) {
        model.setServer("XIECHENG");
        model.setOrderNum(orderNum);
        model.setOaBillNum(oaBillNum);
        model.setSourceBookedId("c10");
        model.setOrderStatus(AbstractOrderModel.OrderStatus.SUCCESS);
        model.setOrderSort(AbstractOrderModel.OrderSort.B);
        return model;
    }

    /**
     * Generates every model before the single saveData call.
     */
    private static void sync(AbstractCheckingDetailDao dao, String orderEntity, String checkingEntity, AbstractCheckingBillDetailModel... models) throws Exception {
        dao.setExistData(new TripExistData("XIECHENG", orderEntity, checkingEntity));
        for (AbstractCheckingBillDetailModel model : models) {
            dao.generateData(model);
        }
        dao.saveData();
    }

    @Test
    public void storesSettlementDetailsAsCheckingBills() throws Exception {
        PlaneCheckingBillDetailModel plane = detail(new PlaneCheckingBillDetailModel(), "P2", null);
        // The plane traveler is given as employee number E11, while the hotel below gets supplier
        // id c11; both are expected to resolve to user 11.
        plane.setSourceTravelerId("E11");
        sync(new PlaneCheckingDetailDao(), "er_planebill", "er_planecheckingbill", plane);
        HotelCheckingBillDetailModel hotel = detail(new HotelCheckingBillDetailModel(), "H1", null);
        hotel.setSourcetravelerid("c11");
        sync(new HotelCheckingDetailDao(), "er_hotelbill", "er_hotelcheckingbill", hotel);
        TrainCheckingBillDetailModel train = detail(new TrainCheckingBillDetailModel(), "T1", null);
        train.setPasseger("E10");
        sync(new TrainCheckingDetailDao(), "er_trainbill", "er_traincheckingbill", train);
        sync(new MealCheckingDetailDao(), "er_mealbill", "er_mealcheckingbill", detail(new MealCheckingBillDetailModel(), "M1", "MA1"),
                detail(new MealCheckingBillDetailModel(), "M2", null));

        DynamicObject planeChecking = stored("er_planecheckingbill", "P2");
        // P2 already has checking bill 60 in the shared data, so this detail is expected to update
        // that record rather than add a new one.
        assertEquals(60L, planeChecking.getPkValue());
        assertEquals(11L, planeChecking.get("sourcetravelerid_id"));
        // Organisation 1 is expected because user 11 sits in department 2, whose parent 1 is the
        // company.
        assertEquals(1L, planeChecking.get("accountorg_id"));
        assertEquals("UNUSED", planeChecking.getString("ticketstatus"));
        // The plane bill keeps the sort B set by detail, whereas the train and M1 meal bills below
        // are expected to hold A.
        assertEquals("B", planeChecking.getString("ordersort"));
        DynamicObject hotelChecking = stored("er_hotelcheckingbill", "H1");
        assertEquals(10L, hotelChecking.get("sourcebookedid_id"));
        assertEquals(11L, hotelChecking.get("sourcetravelerid_id"));
        assertEquals("Success", hotelChecking.getString("orderstatus"));
        DynamicObject trainChecking = stored("er_traincheckingbill", "T1");
        assertEquals(10L, trainChecking.get("passeger_id"));
        assertEquals("A", trainChecking.getString("ordersort"));
        // M1 refers to meal application MA1, whose dinner scene 2 is expected on the bill; M2 has
        // no application and is expected to get scene 9.
        assertEquals("2", stored("er_mealcheckingbill", "M1").getString("dinnerscene"));
        assertEquals("A", stored("er_mealcheckingbill", "M1").getString("ordersort"));
        assertEquals("9", stored("er_mealcheckingbill", "M2").getString("dinnerscene"));
    }

    @Test
    public void mealDetailOfUnknownApplicationHasOtherScene() throws Exception {
        // X9 matches no meal application in the data, so the scene is expected to fall back to 9,
        // as for a detail with no application.
        sync(new MealCheckingDetailDao(), "er_mealbill", "er_mealcheckingbill", detail(new MealCheckingBillDetailModel(), "M3", "X9"));

        assertEquals("9", stored("er_mealcheckingbill", "M3").getString("dinnerscene"));
    }
}
