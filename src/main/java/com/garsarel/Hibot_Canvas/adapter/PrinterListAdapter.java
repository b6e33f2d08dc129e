/*
 * Turns each PrinterBean of a list into one row showing its display name, Wi-Fi SSID, a circular
 * ProgressWheel, a status line and a lamp button. getView recycles rows through a view holder kept
 * in the row's tag, then binds the item at the given position. The status code picks the wheel's
 * colours, label and sweep and the status text. After that, the local and online flags may hide
 * the lamp button and overwrite the wheel with an offline look. Lamp taps go to the hosting
 * PrinterListActivity, and row height and two margins are scaled from imageSize on every bind.
 */
package com.garsarel.Hibot_Canvas.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.PrinterListActivity;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.ProgressWheel;

import java.util.List;

public class PrinterListAdapter extends ArrayAdapter<PrinterBean> {
    private static final int mResource = R.layout.pirnter_list_info_item;

    /**
     * 我的打印机
     */
    private static final int MY_PRINTER = 101;
    /**
     * 别人的打印机
     */
    private static final int OTHEER_PRINTER = 102;

    /**
     * The list the rows are read from; it is the same object handed to ArrayAdapter, so the
     * adapter's count and getView agree on its size.
     */
    List<PrinterBean> ContentList = null;
    private Context mcontext = null;
    protected LayoutInflater mInflater;
    public int selectItem = -1;

    private AppApplication globalApp;

    /**
     * Percent thresholds. For statuses 208 and 210 a reading of iMaxP (98) or more is shown as
     * 100. Under status 210 a reading below iMinP (5) shows the start-of-change state instead of a
     * percentage.
     */
    int iMinP = 5;
    int iMaxP = 98;

    public int iShowType = MY_PRINTER;

    /**
     * Row height in pixels as passed by the caller; getView also derives the lamp button's right
     * margin and the wheel's left margin from it.
     */
    int imageSize;

    /**
     * Lamp backgrounds loaded once and shared by all rows: index 0 for a lamp that is on, index 1
     * for one that is off.
     */
    Drawable[] drawable_lamp = new Drawable[2];


    /**
     * Besides caching the inflater, the constructor casts the application context to
     * AppApplication, so construction throws unless the app runs with that Application class.
     */
    public PrinterListAdapter(Context context, List<PrinterBean> ContentList, int imagesize) {
        super(context, 0, ContentList);
        this.mcontext = context;
        this.ContentList = ContentList;
        this.imageSize = imagesize;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        globalApp = (AppApplication) mcontext.getApplicationContext();
        drawable_lamp[0] = mcontext.getResources().getDrawable(R.drawable.btn_lamp_sel);
        drawable_lamp[1] = mcontext.getResources().getDrawable(R.drawable.btn_lamp_nor);
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated; recycled
     * rows get it back from the view tag.
     */
    static class ViewCacheOfOrder {
        TextView PrinterName;
        TextView PrinterStatus;
        Button TrunOnLamp;
        ProgressWheel progressBar;
        RelativeLayout RelativeLayoutFile;
        TextView PrinterWifi;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewCacheOfOrder holder;
        // A new row is inflated with no parent, its views are looked up once and the shared
        // typeface is applied; a recycled row already carries both.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pirnter_list_info_item,
                    null);
            holder = new ViewCacheOfOrder();
            holder.PrinterName = (TextView) convertView
                    .findViewById(R.id.PrinterName);
            holder.PrinterStatus = (TextView) convertView
                    .findViewById(R.id.PrinterStatus);
            holder.TrunOnLamp = (Button) convertView.findViewById(R.id.TrunOnLamp);
            holder.progressBar = (ProgressWheel) convertView.findViewById(R.id.progressBar);
            holder.RelativeLayoutFile = (RelativeLayout) convertView.findViewById(R.id.rv_all);
            holder.PrinterWifi = (TextView) convertView.findViewById(R.id.PrinterWifi);
            if (AppApplication.Fonttype != null) {
                holder.PrinterName.setTypeface(AppApplication.Fonttype);
                holder.PrinterStatus.setTypeface(AppApplication.Fonttype);
                holder.PrinterWifi.setTypeface(AppApplication.Fonttype);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewCacheOfOrder) convertView.getTag();
        }
        // All binding runs inside this try. Any exception, such as a null name reaching the
        // nickname fallback, is printed and the row keeps what it had from its last bind, while
        // the sizing below still runs.
        try {
            holder.PrinterWifi.setText(ContentList.get(position).getSSID());
            // The SSID is black when the printer is reachable on the local network and grey
            // otherwise.
            if(ContentList.get(position).isLocalOnline()) {
                holder.PrinterWifi.setTextColor(mcontext.getResources().getColor(R.color.black));
            }else {
                holder.PrinterWifi.setTextColor(mcontext.getResources().getColor(R.color.grey));
            }
            if (ContentList.get(position).getNickName() == null || ContentList.get(position).getNickName().equals("")) {
                // A null or empty nickname shows "Hiibot_" plus the last six characters of the
                // name, e.g. "ABCD123456" gives "Hiibot_123456"; a name of six characters or
                // fewer is shown whole after "Hiibot_".
                int L = ContentList.get(position).getName().length();
                if (L > 6) {
                    holder.PrinterName.setText("Hiibot_" + ContentList.get(position).getName().substring(L - 6, L));
                } else {
                    holder.PrinterName.setText("Hiibot_" + ContentList.get(position).getName());
                }
            } else {
                holder.PrinterName.setText(ContentList.get(position).getNickName());
            }

            // The status code picks one branch. Where a percentage drives the wheel, it is
            // multiplied by 3.6 before setProgress, so 50 becomes 180 and 100 becomes 360.
            if (ContentList.get(position).getStatus() == 200) {
                holder.progressBar.setRimColor(Color.GREEN);
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setBarColor(Color.RED);
                holder.progressBar.setText(mcontext.getString(R.string.status_free));
                holder.progressBar.setProgress(0);
                holder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_free));
            } else if ((ContentList.get(position).getStatus() == 201) || (ContentList.get(position).getStatus() == 202)) {
                // Statuses 201 and 202 show the heat label with an empty wheel; the status line
                // appends the model name only when it is non-null and non-empty.
                holder.progressBar.setRimColor(Color.YELLOW);
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setBarColor(Color.RED);
                holder.progressBar.setText(mcontext.getString(R.string.status_heat));
                holder.progressBar.setProgress(0);
                if (ContentList.get(position).getModelName() != null) {
                    if (ContentList.get(position).getModelName().equals("")) {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.prepare_make));
                    } else {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.prepare_make) + ContentList.get(position).getModelName());
                    }
                } else {
                    holder.PrinterStatus.setText(mcontext.getString(R.string.prepare_make));
                }

            } else if (ContentList.get(position).getStatus() == 203) {
                holder.progressBar.setRimColor(Color.YELLOW);
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setBarColor(Color.RED);
                holder.progressBar.setText(ContentList.get(position).getCurrentTemperature() + "%");
                // Status 203 shows the current temperature reading as a percent with no clamping:
                // 50 gives "50%" and a progress of 180.
                int temp = ContentList.get(position).getCurrentTemperature();
                temp = (int) (temp * 3.6);
                if (ContentList.get(position).getModelName() != null) {
                    if (ContentList.get(position).getModelName().equals("")) {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.doing_heat));
                    } else {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.doing_heat_prepare_make) + ContentList.get(position).getModelName());
                    }
                } else {
                    holder.PrinterStatus.setText(mcontext.getString(R.string.doing_heat));
                }
                holder.progressBar.setProgress(temp);
            } else if (ContentList.get(position).getStatus() == 204) {
                holder.progressBar.setRimColor(Color.RED);
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setBarColor(Color.GREEN);
                // Status 204 draws print progress, e.g. 25 gives "25%" and 90. A model name that
                // is empty or the literal text "NULL" is treated as absent.
                int temp = ContentList.get(position).getPrintProgress();
                holder.progressBar.setText(temp + "%");
                if (ContentList.get(position).getModelName() != null) {
                    if (ContentList.get(position).getModelName().equals("") || ContentList.get(position).getModelName().equals("NULL")) {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.doing_make_by_name));
                    } else {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.doing_make) + ContentList.get(position).getModelName());
                    }
                } else {
                    holder.PrinterStatus.setText(mcontext.getString(R.string.doing_make_by_name));
                }
                temp = (int) (temp * 3.6);
                holder.progressBar.setProgress(temp);
            } else if ((ContentList.get(position).getStatus() == 205) || (ContentList.get(position).getStatus() == 206) || (ContentList.get(position).getStatus() == 207)) {
                holder.progressBar.setRimColor(Color.RED);
                holder.progressBar.setCircleColor(Color.LTGRAY);
                holder.progressBar.setBarColor(Color.GREEN);
                holder.progressBar.setText(mcontext.getString(R.string.status_stop));
                holder.progressBar.setProgress(0);
                if (ContentList.get(position).getModelName() != null) {
                    if (ContentList.get(position).getModelName().equals("")) {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.pause_make));
                    } else {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.pause_make) + ContentList.get(position).getModelName());
                    }
                } else {
                    holder.PrinterStatus.setText(mcontext.getString(R.string.pause_make));
                }
            } else if (ContentList.get(position).getStatus() == 208) {
                holder.progressBar.setRimColor(Color.YELLOW);
                holder.progressBar.setCircleColor(Color.LTGRAY);
                holder.progressBar.setBarColor(Color.RED);
                // Status 208: a reading of 98 or more becomes 100 and then 360, while 97 gives
                // "97%" and (int) 349.2 = 349. The cap above 350 thus only ever meets the value
                // 360.
                int temp = ContentList.get(position).getCurrentTemperature();
                if (temp >= iMaxP) {
                    temp = 100;
                }
                holder.progressBar.setText(temp + "%");
                temp = (int) (temp * 3.6);
                if (temp > 350) {
                    temp = 360;
                }
                holder.progressBar.setProgress(temp);
                if (ContentList.get(position).getModelName() != null) {
                    if (ContentList.get(position).getModelName().equals("")) {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.re_make));
                    } else {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.re_make) + ContentList.get(position).getModelName());
                    }
                } else {
                    holder.PrinterStatus.setText(mcontext.getString(R.string.re_make));
                }

            } else if (ContentList.get(position).getStatus() == 209) {
                // Status 209 shows the finish label with an empty wheel and no model name.
                holder.progressBar.setRimColor(Color.YELLOW);
                holder.progressBar.setCircleColor(Color.LTGRAY);
                holder.progressBar.setText(mcontext.getString(R.string.status_finish));
                holder.progressBar.setProgress(0);
                holder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_finish));
            } else if (ContentList.get(position).getStatus() == 210) {
                holder.progressBar.setRimColor(Color.YELLOW);
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setBarColor(Color.RED);
                int temp = ContentList.get(position).getCurrentTemperature();
                if (temp < iMinP) {//开始
                    holder.progressBar.setText(mcontext.getString(R.string.status_change));
                    holder.progressBar.setProgress(0);
                    holder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_change));
                } else {//完成
                    // The finish text appears only when the scaled value tops 350, which with
                    // whole percentages means the reading reached iMaxP. For example, 97 gives 349
                    // and keeps the in-progress text, while 98 is raised to 100, giving 360 and
                    // the finish text.
                    if (temp >= iMaxP) {
                        temp = 100;
                    }
                    holder.progressBar.setText(temp + "%");
                    temp = (int) (temp * 3.6);
                    if (temp > 350) {
                        temp = 360;
                        holder.PrinterStatus.setText(mcontext.getString(R.string.finish_change));
                    } else {
                        holder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_change));
                    }
                    holder.progressBar.setProgress(temp);
                }
            } else if (ContentList.get(position).getStatus() == 800) {
                // Status 800 greys out the wheel with a translucent rim and bar, a "?" label and
                // the wrong_out message.
                holder.progressBar.setRimColor(Color.argb(68, 0, 0, 0));
                holder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setProgress(0);
                holder.progressBar.setText("?");
                holder.PrinterStatus.setText(mcontext.getString(R.string.wrong_out));
            } else {
                //未知状态，则置入初始状态 *********
                Log.e("status", "name:" + ContentList.get(position).getNickName() + " status: " + ContentList.get(position).getStatus());
                // Unknown codes get the same greyed wheel, and the status line shows the raw code
                // after the fixed prefix so it can be read on screen.
                holder.progressBar.setRimColor(Color.argb(68, 0, 0, 0));
                holder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));
                holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                holder.progressBar.setProgress(0);
                holder.progressBar.setText("?");
                holder.PrinterStatus.setText("初始化" + " " + ContentList.get(position).getStatus());
            }

            //判断是否是局域网
            if (ContentList.get(position).isbIsLocal()) {
                // Only local printers show the lamp button.
                holder.TrunOnLamp.setVisibility(View.VISIBLE);
            } else {
                // For a printer that is neither local nor online, this overwrites whatever the
                // status branch above drew with the offline look, so its status code has no
                // visible effect.
                if (!ContentList.get(position).isbOnLine()){
                    holder.progressBar.setRimColor(Color.argb(68, 0, 0, 0));
                    holder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));
                    holder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setText(mcontext.getString(R.string.status_outline));
                    holder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_outline));
                }
                holder.TrunOnLamp.setVisibility(View.GONE);
            }
            //灯是否打开
            if (ContentList.get(position).isbTurnOnLamp()) {
                // The lamp background is set even when the button is hidden, so a recycled row
                // never keeps another printer's lamp state.
                holder.TrunOnLamp.setBackgroundDrawable(drawable_lamp[0]);
            } else {
                holder.TrunOnLamp.setBackgroundDrawable(drawable_lamp[1]);
            }
            // A new listener is set on every bind, capturing this row's position. On a tap it
            // reads IP and name from the list at that moment and calls TurnOnLamp; the cast needs
            // mcontext to be a PrinterListActivity, or it throws at tap time.
            holder.TrunOnLamp.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(final View v) {
                    ((PrinterListActivity) mcontext).TurnOnLamp(ContentList.get(position).getIP(), position, ContentList.get(position).getName());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sizing runs outside the try, on every bind. With imageSize 160 the row is 160 pixels
        // tall, the lamp button's right margin is 160 * 40 / 160 = 40 and the wheel's left margin
        // is 160 * 20 / 160 = 20. Integer division rounds down, so 100 gives 25 and 12.
        RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams) holder.RelativeLayoutFile
                .getLayoutParams();
        btParams_all.height = imageSize;
        holder.RelativeLayoutFile
                .setLayoutParams(btParams_all);

        RelativeLayout.LayoutParams btParams_TrunOnLamp = (RelativeLayout.LayoutParams) holder.TrunOnLamp
                .getLayoutParams();
        btParams_TrunOnLamp.rightMargin = imageSize * 40 / 160;

        holder.TrunOnLamp.setLayoutParams(btParams_TrunOnLamp);

        RelativeLayout.LayoutParams btParams_progressBar = (RelativeLayout.LayoutParams) holder.progressBar
                .getLayoutParams();
        btParams_progressBar.leftMargin = imageSize * 20 / 160;

        holder.progressBar.setLayoutParams(btParams_progressBar);

        return convertView;
    }

}
