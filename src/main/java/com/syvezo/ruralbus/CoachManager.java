/*
 * Queries coach stations by name, tickets between two stations on a date, and one coach's
 * position, and also supplies a fixed list of start stations. Each query fills a URL template,
 * built from the server CityManager gives for "bus" at index 0, with its arguments and issues a
 * GET through WBHttpRestClient. The handler is created with the expected result type. Its success
 * data or failure content is forwarded to the caller's AsyncCallbackHandler with what set to 0,
 * and no other state is kept.
 */
package com.syvezo.ruralbus;

import com.google.gson.reflect.TypeToken;
import com.syvezo.common.net.http.WBHttpResponseHandler;
import com.syvezo.common.net.http.WBHttpRestClient;
import com.syvezo.common.utils.AsyncCallbackHandler;
import com.syvezo.common.utils.CityManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CoachManager {
    private static CityManager mCityMan = CityManager.getInstance();

    public static List<CoachStation> getCoachStartStationInfo() {
        // Builds a new one-entry list on every call, so callers may change it freely.
        List<CoachStation> list = new ArrayList<CoachStation>();
        list.add(new CoachStation("73202", "湘潭西"));
        return list;
    }

    public static void queryCoachStationInfo(String name, final AsyncCallbackHandler ach) {
        String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0), CoachUrls.QUERY_STATION_INFO),name);
        // A TypeToken subclass keeps the generic element type, so the handler receives
        // List<CoachStation> rather than a raw List lost to erasure.
        Type type = new TypeToken<List<CoachStation>>() {
        }.getType();
        WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
            @Override
            public void onSuccess(Object data) {
                // The data is passed on uncast; callers cast it to the type that was given to the
                // handler.
                ach.onSuccess(0, data);
            }
            @Override
            public void onFailure(Throwable e, String content) {
                ach.onFailure(0, content);
            }
        });
    }

    public static void queryCoachTicketInfo(String start, String end, String date, final AsyncCallbackHandler ach) {
        String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0),
            CoachUrls.QUERY_TICKETS_INFO), start, end, date);
        Type type = new TypeToken<List<CoachTicket>>() {
        }.getType();
        WBHttpRestClient.get(url, new WBHttpResponseHandler(type) {
            @Override
            public void onSuccess(Object data) {
                ach.onSuccess(0, data);
            }

            @Override
            public void onFailure(Throwable e, String content) {
                ach.onFailure(0, content);
            }
        });
    }
    
    public static void queryCoachPosition(String busId, final AsyncCallbackHandler ach) {
        String url = String.format(WBHttpRestClient.getAbsoluteUrl(mCityMan.getServer("bus", 0), CoachUrls.QUERY_COACH_POSITION), busId);
        // The position response is a single object, so a plain class is given instead of a
        // TypeToken.
        WBHttpRestClient.get(url, new WBHttpResponseHandler(CoachPosition.class) {
            @Override
            public void onSuccess(Object data) {
                ach.onSuccess(0, data);
            }
            @Override
            public void onFailure(Throwable e, String content) {
                ach.onFailure(0, content);
            }
        });
    }
}
