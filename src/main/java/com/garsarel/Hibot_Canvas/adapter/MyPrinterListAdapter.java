/*
 * Fills printer list rows from PrinterBean entries, turning each printer's numeric status into a
 * ProgressWheel look (rim, circle and bar colours, caption, sweep) and a status message, often
 * followed by the model name. getView first picks the displayed name, then runs one if-chain over
 * the status code, then for non-local printers that are offline overwrites the wheel and message
 * with an offline look, and finally sets up the lamp button. The lamp button is shown only for
 * local printers and, when tapped, calls TurnOnLamp on the context, which must be a
 * MyPrinterListActivity. Row height and margins scale from the screen width given to the
 * constructor.
 */
package com.garsarel.Hibot_Canvas.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsarel.Hibot_Canvas.R;
import com.garsarel.Hibot_Canvas.activity.MyPrinterListActivity;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.bean.PrinterBean;
import com.garsarel.Hibot_Canvas.util.NoDoubleClickListener;
import com.garsarel.Hibot_Canvas.widget.ProgressWheel;

import java.util.List;

public class MyPrinterListAdapter extends ArrayAdapter<PrinterBean> {

    private static final int mResource = R.layout.pirnter_list_info_item;
    List<PrinterBean> ContentList = null;
    private Context mcontext = null;

    public int selectItem = -1;
    protected LayoutInflater mInflater;
    /**
     * Thresholds on getCurrentTemperature for statuses 208 and 210: values at or above iMaxP are
     * shown as 100%, and under status 210 values below iMinP show the change captions with an
     * empty wheel.
     */
    int iMinP = 5;
    int iMaxP = 98;

    int imageSize;
    /**
     * Loaded once and shared by all rows: index 0 (btn_lamp_sel) when isbTurnOnLamp is true, index
     * 1 (btn_lamp_nor) otherwise.
     */
    Drawable[] drawable_lamp = new Drawable[2];

    private AppApplication globalApp;

    public MyPrinterListAdapter(Context context, List<PrinterBean> data,int screenwidth) {
        super(context, 0, data);
        this.mcontext = context;
        this.ContentList = data;
        // Screen width from the caller; the row height and the margins at the end of getView are
        // scaled from it.
        this.imageSize = screenwidth;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        globalApp = (AppApplication) mcontext.getApplicationContext();

        drawable_lamp[0] = mcontext.getResources().getDrawable(R.drawable.btn_lamp_sel);
        drawable_lamp[1] = mcontext.getResources().getDrawable(R.drawable.btn_lamp_nor);

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewCacheOfOrder viewCacheOfOrder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
            viewCacheOfOrder = new ViewCacheOfOrder();
            viewCacheOfOrder.PrinterName = (TextView) convertView.findViewById(R.id.PrinterName);
            viewCacheOfOrder.PrinterStatus = (TextView) convertView.findViewById(R.id.PrinterStatus);
            viewCacheOfOrder.TrunOnLamp = (Button) convertView.findViewById(R.id.TrunOnLamp);
            viewCacheOfOrder.progressBar = (ProgressWheel)convertView.findViewById(R.id.progressBar);
            viewCacheOfOrder.RelativeLayoutFile = (RelativeLayout) convertView.findViewById(R.id.rv_all);

            // Fonts are set only on first inflation; a recycled row already carries them.
            if (AppApplication.Fonttype != null) {
                viewCacheOfOrder.PrinterName.setTypeface(AppApplication.Fonttype);
                viewCacheOfOrder.PrinterStatus.setTypeface(AppApplication.Fonttype);
            }
            convertView.setTag(viewCacheOfOrder);
        } else {// 存在，则根据之前的标签以及结构做下相应的编辑修改，不能新建
            viewCacheOfOrder = (ViewCacheOfOrder) convertView.getTag();
        }

        // Any exception during binding is printed and the rest of the binding is skipped, leaving
        // part of the recycled row's old content, but the sizing after the catch still runs.
        try {
            // An empty nickname shows "Hiibot_" plus the last six characters of the name, for
            // names longer than six; shorter names, and a null nickname, show the name itself.
            if(ContentList.get(position).getNickName()!=null){
                if(ContentList.get(position).getNickName().equals("")){
                    int L = ContentList.get(position).getName().length();
                    if(L>6){
                        // For a name of Printer_A1B2C3D4 (16 characters) this takes substring(10,
                        // 16) and shows Hiibot_B2C3D4.
                        viewCacheOfOrder.PrinterName.setText("Hiibot_"+ContentList.get(position).getName().substring(L - 6,L));
                    }else{
                        viewCacheOfOrder.PrinterName.setText(ContentList.get(position).getName());
                    }
                }else{
                    viewCacheOfOrder.PrinterName.setText(ContentList.get(position).getNickName());
                }
            }else{
                viewCacheOfOrder.PrinterName.setText(ContentList.get(position).getName());
            }



            // The wheel is recycled with the row, so each branch of this chain sets the rim and
            // circle colours, caption, progress and status message for the current status.
            if(ContentList.get(position).getStatus()==200){//打印机空闲
                viewCacheOfOrder.progressBar.setRimColor(Color.GREEN);
                // Alpha 0 makes the wheel's inner circle fully transparent.
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.RED);
                viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_free));
                viewCacheOfOrder.progressBar.setProgress(0);
                viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_free));
            }else if(ContentList.get(position).getStatus()==201||ContentList.get(position).getStatus()==202){
                viewCacheOfOrder.progressBar.setRimColor(Color.YELLOW);
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.RED);
                viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_heat));
                viewCacheOfOrder.progressBar.setProgress(0);
                // A null or empty model name shows only prepare_make, any other name is appended
                // to it; statuses 203 to 208 follow the same shape with their own messages.
                if(ContentList.get(position).getModelName()!=null){
                    if(ContentList.get(position).getModelName().equals("")){
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.prepare_make));
                    }else{
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.prepare_make)+ContentList.get(position).getModelName());
                    }
                }else{
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.prepare_make));
                }


            }else if(ContentList.get(position).getStatus()==203){	//打印机升温中
                viewCacheOfOrder.progressBar.setRimColor(Color.YELLOW);
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.RED);
                viewCacheOfOrder.progressBar.setText(ContentList.get(position).getCurrentTemperature() + "%");
                int progress = ContentList.get(position).getCurrentTemperature();
                // The caption shows the raw value and the sweep is the value times 3.6 truncated,
                // so 50 gives 180 and 33 gives 118; no clamp is applied here, unlike statuses 208
                // and 210.
                progress = (int)(progress*3.6);
                if(ContentList.get(position).getModelName()!=null){
                    // An empty name shows doing_heat, while a named model switches to
                    // doing_heat_prepare_make followed by the name.
                    if(ContentList.get(position).getModelName().equals("")){
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.doing_heat));
                    }else{
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.doing_heat_prepare_make)+ContentList.get(position).getModelName());
                    }
                }else{
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.doing_heat));
                }



                viewCacheOfOrder.progressBar.setProgress(progress);
            }else if(ContentList.get(position).getStatus()==204){	//正在打印中
                viewCacheOfOrder.progressBar.setRimColor(Color.RED);
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.GREEN);
                // Status 204 takes its percentage from getPrintProgress rather than from the
                // temperature value read by statuses 203, 208 and 210.
                int progress = ContentList.get(position).getPrintProgress();
                viewCacheOfOrder.progressBar.setText(progress+"%");
                if(ContentList.get(position).getModelName()!=null){
                    // The literal text NULL counts as no name here and shows doing_make_by_name; a
                    // null name shows doing_make instead.
                    if(ContentList.get(position).getModelName().equals("")||ContentList.get(position).getModelName().equals("NULL")){
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.doing_make_by_name));
                    }else{
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.doing_make)+ContentList.get(position).getModelName());
                    }
                }else{
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.doing_make));
                }

                // Scaled only after the caption is set, so the caption keeps the percentage: 37
                // shows 37% and sweeps 133.
                progress = (int)(progress*3.6);
                viewCacheOfOrder.progressBar.setProgress(progress);
            }else if(ContentList.get(position).getStatus()==205||ContentList.get(position).getStatus()==206||ContentList.get(position).getStatus()==207){	//暂停打印
                viewCacheOfOrder.progressBar.setRimColor(Color.RED);
                viewCacheOfOrder.progressBar.setCircleColor(Color.LTGRAY);
                viewCacheOfOrder.progressBar.setBarColor(Color.GREEN);
                viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_stop));
                viewCacheOfOrder.progressBar.setProgress(0);
                if(ContentList.get(position).getModelName()!=null){
                    if(ContentList.get(position).getModelName().equals("")){
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.pause_make));
                    }else{
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.pause_make)+ContentList.get(position).getModelName());
                    }
                }else{
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.pause_make));
                }
            }else if(ContentList.get(position).getStatus()==208){	//补打
                viewCacheOfOrder.progressBar.setRimColor(Color.YELLOW);
                viewCacheOfOrder.progressBar.setCircleColor(Color.LTGRAY);
                viewCacheOfOrder.progressBar.setBarColor(Color.RED);
                // The percentage is clamped to 100 at iMaxP and shown as text, then scaled by 3.6
                // to the wheel's 0–360; anything above 350 is set to a full 360.
                int progress = ContentList.get(position).getCurrentTemperature();
                // Worked through: 97 shows 97% and sweeps 349 (349.2 truncated); 98 or more shows
                // 100% and sweeps 360.
                if(progress >= (iMaxP)){
                    progress = 100;
                }
                viewCacheOfOrder.progressBar.setText(progress+"%");
                progress = (int)(progress*3.6);
                if(progress>350){
                    progress = 360;
                }


                viewCacheOfOrder.progressBar.setProgress(progress);
                if(ContentList.get(position).getModelName()!=null){
                    if(ContentList.get(position).getModelName().equals("")){
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.re_make));
                    }else{
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.re_make)+ContentList.get(position).getModelName());
                    }
                }else{
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.re_make));
                }
            }else if(ContentList.get(position).getStatus()==209){	//完成打印
                viewCacheOfOrder.progressBar.setRimColor(Color.YELLOW);
                viewCacheOfOrder.progressBar.setCircleColor(Color.LTGRAY);
                viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_finish));
                viewCacheOfOrder.progressBar.setProgress(0);
                viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_finish));
            }else if(ContentList.get(position).getStatus()==210){	//换色
                viewCacheOfOrder.progressBar.setRimColor(Color.YELLOW);
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.RED);
                int progress = ContentList.get(position).getCurrentTemperature();

                // Below iMinP (a value of 4, say) only the change captions and an empty wheel are
                // shown; otherwise the same clamp and scale as status 208 apply.
                if(progress<iMinP){


                    viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_change));
                    viewCacheOfOrder.progressBar.setProgress(0);
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_change));

                }else{

                    if(progress >= (iMaxP)){
                        progress = 100;
                    }
                    viewCacheOfOrder.progressBar.setText(progress+"%");
                    progress = (int)(progress*3.6);
                    // A sweep above 350 is reached only after the clamp to 100, so a value of 98
                    // or more shows 100% with finish_change, while 50 shows 50%, sweep 180 and
                    // printer_status_change.
                    if(progress>350){
                        progress = 360;
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.finish_change));
                    }else{
                        viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_change));
                    }
                    viewCacheOfOrder.progressBar.setProgress(progress);
                }



            }else if(ContentList.get(position).getStatus()==800){
                // Status 800 greys the wheel with black at alpha 68 of 255 and shows ? with the
                // wrong_out message.
                viewCacheOfOrder.progressBar.setRimColor(Color.argb(68, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setProgress(0);
                viewCacheOfOrder.progressBar.setText("?");
                viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.wrong_out));
            }else {
                // Any other status code, including ones not listed above, gets the same grey wheel
                // with the start captions.
                viewCacheOfOrder.progressBar.setRimColor(Color.argb(68, 0, 0, 0));
                viewCacheOfOrder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));
                viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                viewCacheOfOrder.progressBar.setProgress(0);
                viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_start));
                viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_start));
            }

            //是否本地连接
            if(ContentList.get(position).isbIsLocal()){
                viewCacheOfOrder.TrunOnLamp.setVisibility(View.VISIBLE);
            }else{
                //非本地连接，离线时显示离线状态
                if(!ContentList.get(position).isbOnLine()){
                    viewCacheOfOrder.progressBar.setRimColor(Color.argb(68, 0, 0, 0));
                    viewCacheOfOrder.progressBar.setBarColor(Color.argb(68, 0, 0, 0));
                    viewCacheOfOrder.progressBar.setCircleColor(Color.argb(0, 0, 0, 0));
                    viewCacheOfOrder.progressBar.setProgress(0);
                    viewCacheOfOrder.progressBar.setText(mcontext.getString(R.string.status_outline));
                    viewCacheOfOrder.PrinterStatus.setText(mcontext.getString(R.string.printer_status_outline));
                }
                // The lamp button is hidden for every non-local printer, online or not, and shown
                // for every local one.
                viewCacheOfOrder.TrunOnLamp.setVisibility(View.GONE);
            }

            //工作灯显示
            if(ContentList.get(position).isbTurnOnLamp()){
                viewCacheOfOrder.TrunOnLamp.setBackgroundDrawable(drawable_lamp[0]);
            }else{
                viewCacheOfOrder.TrunOnLamp.setBackgroundDrawable(drawable_lamp[1]);
            }

            // Set again on every bind so the click sends this position's IP and name; the cast
            // fails at click time unless the context is a MyPrinterListActivity.
            viewCacheOfOrder.TrunOnLamp.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    ((MyPrinterListActivity)mcontext).TurnOnLamp(ContentList.get(position).getIP(), position, ContentList.get(position).getName());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        //整行高度及控件边距

        RelativeLayout.LayoutParams btParams_all = (RelativeLayout.LayoutParams) viewCacheOfOrder.RelativeLayoutFile
                .getLayoutParams();
        // Sizing sits outside the try so it runs even when binding threw; the cast needs rv_all to
        // sit inside a RelativeLayout.
        btParams_all.height = imageSize;
        viewCacheOfOrder.RelativeLayoutFile.setLayoutParams(btParams_all);

        RelativeLayout.LayoutParams btParams_TrunOnLamp = (RelativeLayout.LayoutParams) viewCacheOfOrder.TrunOnLamp
                .getLayoutParams();
        // Margins are 40/160 and 20/160 of imageSize with integer division: 320 gives a lamp right
        // margin of 80 and a wheel left margin of 40.
        btParams_TrunOnLamp.rightMargin = imageSize*40/160;
        viewCacheOfOrder.TrunOnLamp.setLayoutParams(btParams_TrunOnLamp);

        RelativeLayout.LayoutParams btParams_progressBar = (RelativeLayout.LayoutParams) viewCacheOfOrder.progressBar
                .getLayoutParams();
        btParams_progressBar.leftMargin = imageSize*20/160;
        viewCacheOfOrder.progressBar.setLayoutParams(btParams_progressBar);


        return convertView;
    }


    /**
     * Cached child views of one printer row, stored as its tag.
     */
    static class ViewCacheOfOrder {

        TextView PrinterName;
        TextView PrinterStatus;

        Button TrunOnLamp;
        ProgressWheel progressBar;

        RelativeLayout RelativeLayoutFile;
    }

}
