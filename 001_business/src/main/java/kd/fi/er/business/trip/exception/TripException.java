/*
 * A checked exception, so callers of generateData and saveInfos must handle it.
 */
package kd.fi.er.business.trip.exception;

/**
 * 商旅集成异常
 */
public class TripException extends Exception {

    public TripException(String message, Throwable cause) {
        super(message, cause);
    }
}
