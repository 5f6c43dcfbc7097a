/*
 * Syncs supplier orders for plane, hotel, train and meal through the order DAOs and checks what
 * ends up in the order bills. A local CtripServer serves the plane e-ticket file, and the test
 * compares the bytes stored in the attachment file service with the bytes served. The shared DATA
 * string and the helpers order and stored are also used by AbstractCheckingDetailDaoTest. Every
 * DAO is driven as setExistData, generateData per model, then saveData. The second test expects an
 * order that is already settled in a checking bill to keep its own values while the checking bill
 * takes the new ones.
 */
package kd.fi.er.business.trip.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import server.ctrip.CtripServer;

public class AbstractOrderDaoTest {
    /** 人员10在供应商的用户id为c10, 出行人可按工号识别; 已有订单P2已结算 */
    static final String DATA = "{\"bos_org\": [{\"id\": 1, \"iscompany\": true}, {\"id\": 2, \"parent\": 1}],"
            + "\"bos_user\": [{\"id\": 10, \"number\": \"E10\", \"entryentity\": [{\"dpt\": 2}]}, {\"id\": 11, \"number\": \"E11\", \"entryentity\": [{\"dpt\": 2}]}],"
            + "\"er_tripsync_datamapping\": [{\"server\": \"XIECHENG\", \"datatype\": \"bos_user\", \"innerdataid\": 10, \"outdataid\": \"c10\"},"
            + " {\"server\": \"XIECHENG\", \"datatype\": \"bos_user\", \"innerdataid\": 11, \"outdataid\": \"c11\"}],"
            + "\"er_mealapplication_bill\": [{\"billno\": \"MA1\", \"dinnerscene\": \"2\"}],"
            + "\"er_tripreqbill\": [{\"billno\": \"TR1\"}],"
            + "\"er_planebill\": [{\"id\": 50, \"server\": \"XIECHENG\", \"ordernum\": \"P2\", \"orderstatus\": \"Success\", \"ticketstatus\": \"UNUSED\"}],"
            + "\"er_planecheckingbill\": [{\"id\": 60, \"server\": \"XIECHENG\", \"ordernum\": \"P2\", \"ticketstatus\": \"UNUSED\"}]}";

    @Before
    public void loadData() {
        // Clearing before loading keeps orders saved by one test out of the next one.
        Store.clear();
        Store.loadJson(DATA);
    }

    /**
     * Sets the fields common to every order: server XIECHENG, successful status and sort A;
     * bookedBy is a supplier user id such as c10, which the mapping rows tie to user 10.
     */
    static <T extends AbstractOrderModel> T order(T model, String orderNum, String bookedBy) {
        model.setServer("XIECHENG");
        model.setOrderNum(orderNum);
        model.setSourceBookedId(bookedBy);
        model.setOrderStatus(AbstractOrderModel.OrderStatus.SUCCESS);
        model.setOrderSort(AbstractOrderModel.OrderSort.A);
        return model;
    }

    /**
     * Finds the single bill of the given entity whose ordernum equals the given number; the
     * checking detail test uses it too.
     */
    static DynamicObject stored(String entity, String orderNum) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("ordernum", "=", orderNum)});
    }

    @Test
    public void storesSyncedOrdersWithUsersDepartmentsAndETicket() throws Exception {
        byte[] ticket = "itinerary P1".getBytes(StandardCharsets.UTF_8);
        // The server is given the file P1.pdf, so the download link set below points at these
        // bytes; it is closed when the try block ends, after saveData has run.
        try (CtripServer ctrip = new CtripServer("key", "secret", new JSONArray(), Map.of(), Map.of("P1.pdf", ticket))) {
            PlaneOrderModel plane = order(new PlaneOrderModel(), "P1", "c10");
            // E11 is an employee number, and the traveler is expected to resolve to user 11 and to
            // department 2.
            plane.setSourcetravelerid("E11");
            plane.setTicketStatus(AbstractOrderModel.TicketStatus.UNUSED);
            plane.setDownloadlink(ctrip.getUrl() + "/file/P1.pdf");
            PlaneOrderDao planeDao = new PlaneOrderDao();
            planeDao.setExistData(new TripExistData("XIECHENG", "er_planebill", "er_planecheckingbill"));
            planeDao.generateData(plane);
            planeDao.saveData();
        }
        HotelOrderModel hotel = order(new HotelOrderModel(), "H1", "c10");
        // The hotel traveler is given as supplier id c10 rather than as an employee number, and
        // user 10 is expected.
        hotel.setSourceTravelerId("c10");
        HotelOrderDao hotelDao = new HotelOrderDao();
        hotelDao.setExistData(new TripExistData("XIECHENG", "er_hotelbill", "er_hotelcheckingbill"));
        hotelDao.generateData(hotel);
        hotelDao.saveData();
        TrainOrderModel train = order(new TrainOrderModel(), "T1", "c10");
        train.setPasseger("E11");
        TrainOrderDao trainDao = new TrainOrderDao();
        trainDao.setExistData(new TripExistData("XIECHENG", "er_trainbill", "er_traincheckingbill"));
        trainDao.generateData(train);
        trainDao.saveData();
        MealOrderDao mealDao = new MealOrderDao();
        mealDao.setExistData(new TripExistData("XIECHENG", "er_mealbill", "er_mealcheckingbill"));
        // Each meal order number is M followed by its application number, so MA1, TR1 and X9 each
        // produce their own bill in one saveData.
        for (String oaBillNum : new String[]{"MA1", "TR1", "X9"}) {
            MealOrderModel meal = order(new MealOrderModel(), "M" + oaBillNum, "c10");
            meal.setOaBillNum(oaBillNum);
            mealDao.generateData(meal);
        }
        mealDao.saveData();

        DynamicObject planeOrder = stored("er_planebill", "P1");
        assertEquals(10L, planeOrder.get("sourcebookedid_id"));
        assertEquals(11L, planeOrder.get("sourcetravelerid_id"));
        assertEquals(2L, planeOrder.get("travelerdept_id"));
        // Organisation 1 is expected because the traveler's department 2 has parent 1, the only
        // company in the data.
        assertEquals(1L, planeOrder.get("accountorg_id"));
        assertEquals("Success", planeOrder.getString("orderstatus"));
        assertEquals("UNUSED", planeOrder.getString("ticketstatus"));
        assertEquals("A", planeOrder.getString("ordersort"));
        // The stored link is a file service path built from the order kind, the server and the
        // order number, XIECHENG_P1 here, not the supplier URL.
        assertEquals("/trip/plane/XIECHENG_P1", planeOrder.getString("kddownloadlink"));
        assertArrayEquals(ticket, FileServiceFactory.getAttachmentFileService().getInputStream("/trip/plane/XIECHENG_P1").readAllBytes());
        DynamicObject hotelOrder = stored("er_hotelbill", "H1");
        assertEquals(10L, hotelOrder.get("sourcetravelerid_id"));
        assertEquals(2L, hotelOrder.get("travelerdept_id"));
        DynamicObject trainOrder = stored("er_trainbill", "T1");
        assertEquals(11L, trainOrder.get("passeger_id"));
        assertEquals(1L, trainOrder.get("accountorg_id"));
        assertFalse(trainOrder.getBoolean("needbilling"));
        // Meal application MA1 supplies its scene 2, trip request TR1 is expected to give 3, and
        // X9, which matches neither, gives 9.
        assertEquals("2", stored("er_mealbill", "MMA1").getString("dinnerscene"));
        assertEquals("3", stored("er_mealbill", "MTR1").getString("dinnerscene"));
        assertEquals("9", stored("er_mealbill", "MX9").getString("dinnerscene"));
    }

    @Test
    public void settledOrderKeepsItsStatusAndUpdatesItsCheckingBill() throws Exception {
        // P2 already exists both as order bill 50 and as checking bill 60 in DATA.
        PlaneOrderModel plane = order(new PlaneOrderModel(), "P2", "c10");
        plane.setOrderStatus(AbstractOrderModel.OrderStatus.CANCELED);
        plane.setTicketStatus(AbstractOrderModel.TicketStatus.USED);
        plane.setTotalAmount(BigDecimal.ZERO);
        plane.setItinerarynum("IT-2");
        PlaneOrderDao planeDao = new PlaneOrderDao();
        planeDao.setExistData(new TripExistData("XIECHENG", "er_planebill", "er_planecheckingbill"));
        planeDao.generateData(plane);
        planeDao.saveData();

        // The order bill is expected to keep Success, UNUSED and its booker, even though the
        // incoming model says canceled and used.
        DynamicObject planeOrder = BusinessDataServiceHelper.loadSingle(50L, "er_planebill");
        assertEquals("Success", planeOrder.getString("orderstatus"));
        assertEquals("UNUSED", planeOrder.getString("ticketstatus"));
        assertEquals(10L, planeOrder.get("sourcebookedid_id"));
        DynamicObject checking = BusinessDataServiceHelper.loadSingle(60L, "er_planecheckingbill");
        // The new ticket status and itinerary number are expected on checking bill 60 instead.
        assertEquals("USED", checking.getString("ticketstatus"));
        assertEquals("IT-2", checking.getString("itinerarynum"));
    }
}
