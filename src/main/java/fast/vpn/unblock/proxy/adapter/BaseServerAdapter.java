/*
 * Shared list adapter for server rows, with the choice of servers left to subclasses. Subclasses
 * fill servers and set sessionId in setData. getView then binds each Server into a recycled row:
 * it sets a flag looked up by resource name, the area, a localized country name and a signal icon.
 * The signal icon is picked from a score that VpnHelper computes from the server's ping, its load
 * and sessionId.
 */
package fast.vpn.unblock.proxy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.vpn.controllers.VpnHelper;
import app.vpn.model.Server;
import app.vpn.model.response.ServerListResponse;

import fast.vpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseServerAdapter extends BaseAdapter {
    /**
     * Kept so getView can resolve flag drawables by name against this package.
     */
    public Context context;
    public LayoutInflater layoutInflater;
    /**
     * Owned and refilled by subclass setData, and read by getCount and getItem.
     */
    public List<Server> servers;
    /**
     * Passed into VpnHelper.score, so rows are scored against the session set by the latest
     * setData; it stays 0 until setData runs.
     */
    public long sessionId;

    public BaseServerAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.servers = new ArrayList<>();
    }

    /**
     * Maps lower scores to img_signal05 and higher scores down to img_signal01. For example, 120
     * gives 05, 250 gives 04, 400 gives 03 and 900 gives 02. Any score above 1450, and any score
     * of 0 or below, falls through to img_signal01.
     */
    public final void setSignalIcon(ImageView imageView, float score) {
        if (score > 0.0F && score <= 170) {
            imageView.setImageResource(R.drawable.img_signal05);
        } else if (score > 170 && score <= 300) {
            imageView.setImageResource(R.drawable.img_signal04);
        } else if (score > 300 && score <= 570) {
            imageView.setImageResource(R.drawable.img_signal03);
        } else if (!(score <= 570) && !(score > 1450)) {
            imageView.setImageResource(R.drawable.img_signal02);
        } else {
            imageView.setImageResource(R.drawable.img_signal01);
        }
    }

    @Override
    public int getCount() {
        return this.servers.size();
    }

    @Override
    public Server getItem(int position) {
        return this.servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell servers apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerItemHolder holder;
        // Uses the view-holder pattern: a row is inflated and its views are looked up once, then
        // reused through the tag when the ListView recycles it.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.view_server_item, parent, false);
            holder = new ServerItemHolder();
            holder.flagImage = convertView.findViewById(R.id.img_country);
            holder.countryName = convertView.findViewById(R.id.tv_country);
            holder.areaName = convertView.findViewById(R.id.tv_area);
            holder.signalImage = convertView.findViewById(R.id.img_signal);
            convertView.setTag(holder);
        } else {
            holder = (ServerItemHolder) convertView.getTag();
        }
        Server server = getItem(position);
        String country = server.country();
        // The drawable is found by name, for example country "US" gives flag_us, so adding a
        // country needs a matching flag_ drawable.
        holder.flagImage.setImageResource(this.context.getResources().getIdentifier("flag_" + country.toLowerCase(Locale.US), "drawable", this.context.getPackageName()));
        String area = server.area();
        // The area is cleared explicitly because a recycled row would otherwise keep the previous
        // server's text.
        if (!TextUtils.isEmpty(area)) {
            holder.areaName.setText(area);
        } else {
            holder.areaName.setText("");
        }
        // Builds a Locale from the country code alone to get a display name in the device
        // language, and falls back to the raw code if that throws.
        try {
            holder.countryName.setText(new Locale("", country).getDisplayCountry());
        } catch (Throwable th) {
            holder.countryName.setText(country);
        }
        // When no setData has run yet, sessionId is 0, so a fixed nonzero session is used for
        // scoring instead.
        if (this.sessionId == 0) {
            this.sessionId = 1512259200220L;
        }
        setSignalIcon(holder.signalImage, VpnHelper.score(server.randomPing(), server.getLoad(), this.sessionId));
        return convertView;
    }

    public abstract void setData(ServerListResponse serverListResponse);

    public class ServerItemHolder {
        public ImageView flagImage;
        public TextView countryName;
        public TextView areaName;
        public ImageView signalImage;
    }
}
