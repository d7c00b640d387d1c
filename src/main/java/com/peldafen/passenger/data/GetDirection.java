/*
 * Builds a directions request from the directions_url resource, with origin and destination as
 * "lat,lng" query values, and sends it asynchronously on a shared OkHttp client. It turns the
 * first leg of the first route into one two-point polyline per step. The lines are then posted on
 * the event bus as an AddPolyLineEvent from the main thread. execute returns at once, and the
 * result arrives only through that event.
 */
package com.peldafen.passenger.data;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.events.AddPolyLineEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the directions service for the route between two points and posts it as one line per
 * step. A failed request posts no lines, which still ends the map's wait for directions.
 */
public class GetDirection {
    /**
     * Shared by every request, so all requests use one OkHttp connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Context mContext;
    private final LatLng mFrom;
    private final LatLng mTo;

    public GetDirection(Context context, LatLng from, LatLng to) {
        // The application context is kept, so a pending request does not hold on to a screen.
        mContext = context.getApplicationContext();
        mFrom = from;
        mTo = to;
    }

    public void execute() {
        HttpUrl url = HttpUrl.get(mContext.getString(R.string.directions_url)).newBuilder()
                .addQueryParameter("origin", mFrom.latitude + "," + mFrom.longitude)
                .addQueryParameter("destination", mTo.latitude + "," + mTo.longitude)
                .build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(new ArrayList<>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<PolylineOptions> lines = new ArrayList<>();
                try {
                    // Only routes[0] and its legs[0] are read; a body that is not JSON, or that
                    // has no routes, throws here and lands in the catch below.
                    JsonObject route = Utils.fromJson(response.body().string(), JsonObject.class)
                            .getAsJsonArray("routes").get(0).getAsJsonObject();
                    for (JsonElement step : route.getAsJsonArray("legs").get(0).getAsJsonObject().getAsJsonArray("steps")) {
                        // Each step becomes a straight segment from its start to its end, so bends
                        // within a step are not followed; width and colour come from resources.
                        lines.add(new PolylineOptions()
                                .add(latLng(step, "start_location"), latLng(step, "end_location"))
                                .width(mContext.getResources().getInteger(R.integer.route_line_width))
                                .color(ContextCompat.getColor(mContext, R.color.route_color)));
                    }
                } catch (RuntimeException e) {
                    // Drops the steps already added, so a half-read route is never drawn.
                    lines.clear();
                }
                // Posted whether or not any lines were found.
                post(lines);
            }
        });
    }

    private static LatLng latLng(JsonElement step, String name) {
        JsonObject location = step.getAsJsonObject().getAsJsonObject(name);
        // lat and lng are read as numbers in degrees from the step's named location object.
        return new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
    }

    private static void post(List<PolylineOptions> lines) {
        // The callback runs on an OkHttp thread; the event is posted from the main thread instead.
        BackgroundExecutor.executeOnMainThread(() -> EventBus.getDefault().post(new AddPolyLineEvent(lines)));
    }
}
