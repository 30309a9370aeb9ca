/*
 * Holds the train module's request URLs, each formed by appending a path to
 * AppConfig.TRAIN_BASE_URL.
 */
package com.syvezo.train;

public class TrainUrls {

	public static String GET_TRAIN_STATION_INFO = com.syvezo.AppConfig.TRAIN_BASE_URL + "resources/js/framework/station_name.js";

	/**
	 * String.format fills the %s slots by position, so a caller must pass the date, origin code
	 * and destination code in that order; the purpose code is fixed to ADULT.
	 */
	public static String QUERY_TRAIN_TICKET_INFO = com.syvezo.AppConfig.TRAIN_BASE_URL + "lcxxcx/query?purpose_codes=ADULT&queryDate=%s&from_station=%s&to_station=%s";

	public static String QUERY_TRAIN_TICKET_PRICE = com.syvezo.AppConfig.TRAIN_BASE_URL + "leftTicket/queryTicketPrice?train_no=%s&from_station_no=%s&to_station_no=%s&seat_types=%s&train_date=%s";

	public static String QUERY_TRAIN_STOP_TIME = com.syvezo.AppConfig.TRAIN_BASE_URL + "czxx/queryByTrainNo?train_no=%s&from_station_telecode=%s&to_station_telecode=%s&depart_date=%s";

}
