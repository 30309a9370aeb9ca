/*
 * Relative REST path templates for the bus service, with %d, %s and %f placeholders in
 * String.format style. Templates without placeholders, such as the create and multi-delete paths,
 * can be used as they stand.
 */
package com.syvezo.bus.utils;

public class BusUrls {

    /**
     * If these are formatted with String.format, each placeholder needs an argument of a matching
     * kind in the same order. A mismatch makes format throw an IllegalFormatConversionException.
     */
    public static String QUERY_SIMPLE_BUS_LINE = "buslines/simple/%d/%s/%d/%d";
    public static String QUERY_BUS_STATION = "busStations/simple/%d/%s/%d/%d";
    public static String QUERY_NEARBY_BUS_STATION = "busStations/nearby/%d/%f/%f/%f";
    /**
     * This template takes one %d followed by four %f values and ends in a fixed "p" segment.
     */
    public static String QUERY_BUS_TRANSIT = "bustransfer/%d/%f/%f/%f/%f/p";
    public static String GET_BUS_LINE_DETAIL = "buslines/%d/%s";
    public static String GET_BUS_LINE_FROM_TRANS = "buslines/%d/%s/%s/%s";
    public static String GET_BUS_REVERSE_LINE = "buslines/theOtherDirection/%d/%s";
    public static String GET_ALL_BUS_INFO_ON_LINE = "buses/busline/%d/%s";
    public static String GET_BUS_INFO = "buses/%d/%s";

    public static String QUERY_BUS_FAVORITE = "busFavorites/%d/%s";
    public static String CREATE_BUS_FAVORITE = "busFavorites/";
    public static String DELETE_BUS_FAVORITE = "busFavorites/%s";
    public static String DELETE_MULTI_BUS_FAVORITE = "busFavorites/deleteMultiple";
    public static String QUERY_BUS_BULLETIN = "busAnnouncements/%d/%s/%d/%d";
    public static String QUERY_BUS_PROPOSAL = "busProposals/%d/%s";
    public static String QUERY_BUS_PROPOSAL_REPLY = "busProposalReplies/%s";
    public static String CREATE_BUS_PROPOSAL = "busProposals";
    public static String CREATE_BUS_COMPLAINT = "busComplaints";
    public static String SYNC_MULTI_BUS_LINE = "buslines/syncMultiple/%s";

}
