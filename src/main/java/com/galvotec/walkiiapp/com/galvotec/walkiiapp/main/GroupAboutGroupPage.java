/*
 * Fragment of GroupInfoActivity that draws an about page for main.vendor on an absolutely
 * positioned FrameLayout: a note, a member count and three tappable rows. After a background
 * code-mapping request, it adds a fourth row showing the user's team. Every position is given for
 * a 720x1280 design and scaled by resizeView using the screen size that findview measures, so
 * findview must run before any drawing. The team names come from a comma-separated description;
 * choosing one in the dialog updates main.vendorship's group number, posts it to the server and
 * asks the activity to reload the relation. arrayList_teams is written on a worker thread and read
 * by the handler and the dialog.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import com.galvotec.walkiiapp.com.galvotec.walkiiapp.walkiimission.HistoryListActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.galvotec.walkiiapp.webAndMultiMission.WebViewOnlyActivity;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.mappingTable;
import com.galvotec.walkiiapp.com.runii.walkii.bean.CodeMapping;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Vendorship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GroupAboutGroupPage extends Fragment {
    /**
     * Set in onAttach; the cast means the host must be a GroupInfoActivity. vendor, vendorship,
     * get_Lang and API_getRelation are all read through it.
     */
    private GroupInfoActivity main ;
    private FrameLayout frame;
    // 螢幕寬度、螢幕高度
    private int screen_w, screen_h;
    /**
     * Created only when the handler adds the team row. The dialog's confirm button writes the
     * chosen team name into it.
     */
    private TextView team ;
    /**
     * Team names in split order. A name's index is the group number stored in vendorship.
     */
    private ArrayList arrayList_teams = new ArrayList();
    /**
     * Working state of the team dialog: the picked index, and whether the user tapped any row.
     */
    private int groupNo = 0;
    private boolean isSelect = false ;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main = (GroupInfoActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.groupinfo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null by this point, so findview can look up the frame and measure the
        // screen before init draws.
        findview();
        init() ;
    }

    /**
     * Indices 0 to 2 title the rows drawn in init; index 3 titles the team row added by the
     * handler.
     */
    private int[] title_ = {R.string.title_members , R.string.title_history2 , R.string.title_policy , R.string.btn_selectteam};
    Gson g = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private void init() {

        // note
        TextView note = new TextView(getActivity());
        // For example, on a 1080x1920 screen both scales are 1.5, so the note gets margins of 52
        // and 75 and a size of 975x195 pixels.
        note.setLayoutParams(resizeView(35, 50, 650, 130));
        note.setText(main.vendor.getNote());
        note.setTextSize(17);
        note.setTextColor(Color.GRAY);
        frame.addView(note);

        ImageView line = new ImageView(getActivity());
        line.setLayoutParams(resizeView(0, 190, 720, 1));
        line.setBackgroundColor(Color.rgb(220, 220, 220));
        frame.addView(line);

        // Rows sit at design y 210, 340 and 470, with separators at 320, 450 and 580. Each
        // button's tag i selects its action in listener.
        for(int i=0 ; i<3 ; i++){
            final Button btn = new Button(getActivity());
            btn.setLayoutParams(resizeView(0, 210+i*130, 720, 130));
            btn.setBackgroundResource(R.drawable.noimg);
            btn.setTag(i);
            btn.setOnClickListener(listener);
            frame.addView(btn);

            line = new ImageView(getActivity());
            line.setLayoutParams(resizeView(0, 320+i*130, 720, 1));
            line.setBackgroundColor(Color.rgb(220, 220, 220));
            frame.addView(line);

            TextView pagelink_title = new TextView(getActivity());
            pagelink_title.setLayoutParams(resizeView(35,  235+i*130, 300, 80));
            pagelink_title.setText(title_[i]);
            pagelink_title.setTextSize(17);
            pagelink_title.setTextColor(new mappingTable().main_color);
            frame.addView(pagelink_title);
        }

        TextView memberCount = new TextView(getActivity());
        memberCount.setLayoutParams(resizeView(0, 235,  700, 80));
        // Concatenating with "" makes a String, so setText's CharSequence overload is used
        // whatever type getMember returns.
        memberCount.setText(""+main.vendor.getMember());
        memberCount.setGravity(Gravity.RIGHT);
        memberCount.setTextSize(17);
        memberCount.setTextColor(Color.BLACK);
        frame.addView(memberCount);

        // The team row is not drawn here; it appears only if the request succeeds and the handler
        // runs.
        API_GetTeamList(main.vendor.getVendorNo()) ;

    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tag 0 does nothing. The tag-3 buttons never use this listener.
            int tag = (int) v.getTag();
            switch (tag) {
                case 0:
                    break;
                case 1:
                    toHistoryMissionList();
                    break;
                case 2:
                    // The policy page opens only for a non-null value longer than 3 characters, so
                    // "" or "n/a" is ignored.
                    if (main.vendor.getPrivatePolicy()!=null && main.vendor.getPrivatePolicy().length() > 3)
                        toWebView(main.vendor.getPrivatePolicy());
                    break;
            }
        }
    };

    private void toHistoryMissionList(){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("vendorno", main.vendor.getVendorNo());
        intent.putExtras(bundle);
        intent.setClass(getActivity(), HistoryListActivity.class);
        startActivity(intent);
    }

    private void findview() {
        //螢幕大小
        DisplayMetrics dm = new DisplayMetrics();
        // The display's width and height in pixels are the base that every resizeView scale is
        // derived from.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_w = dm.widthPixels;
        screen_h = dm.heightPixels;

        frame          = (FrameLayout) getView().findViewById(R.id.content_frame);
    }

    // 螢幕等比例縮放
    private ViewGroup.LayoutParams resizeView(int x, int y, int width, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Dividing by 720.0 keeps the fraction; integer division would turn 1080/720 into 1.
        // Results are truncated by the int casts, so at 720x1280 every value passes through
        // unchanged.
        final double x_scale = screen_w / 720.0;
        final double y_scale = screen_h / 1280.0;
        lp.leftMargin = (int) (x * x_scale);
        lp.topMargin = (int) (y * y_scale);
        lp.width = (int) (width * x_scale);
        lp.height = (int) (height * y_scale);
        return lp;
    }

    private void toWebView(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), WebViewOnlyActivity.class);
        startActivity(intent);
    }
    private void API_GetTeamList(final int vendorNo) {

        final String api_url = getText(R.string.api_codemappingList).toString();
        // The request is a JSON object with "category" 9 and "code" set to the vendor number.
        Thread t = new Thread(new Runnable() {
            public void run() {

                Map map1 = new HashMap();
                map1.put("category", 9);
                map1.put("code", vendorNo);

                Gson gson = new Gson();
                String requestString = gson.toJson(map1);
                Bundle data = new Bundle();
                try {
                    String response = HttpUtile.getHtmlByPost(api_url, requestString);
                    JSONObject jsonresponse = new JSONObject(response);
                    String response2 = jsonresponse.getString("codeMapping");
                    // Replaced before parsing, so the handler and the dialog only see names from
                    // the latest response.
                    arrayList_teams = new ArrayList();
                    if(!response2.equalsIgnoreCase("null")){

                        CodeMapping c_m = gson.fromJson(response2, CodeMapping.class);
                        // Language 0 reads description2; any other value reads description1.
                        String d = (main.get_Lang()==0) ? c_m.getDescription2() : c_m.getDescription1() ;

                        // For example, "A,B,C" gives three teams, with group numbers 0, 1 and 2.
                        String[] s = d.split( "," );
                        for(int x=0 ; x<s.length ; x++){
                            arrayList_teams.add(s[x]);
                        }

                        // A message is posted only when there are names and main.vendorship
                        // exists, because the handler indexes the list by its group number.
                        if(arrayList_teams.size()>0 && main.vendorship!=null) {
                            data.putString("response", response2);
                            //將內容放入Message物件
                            //以便在handler內作處理
                            Message msg = new Message();
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msgs) {
            super.handleMessage(msgs);
            // The fragment may have been detached before the response arrived; without an activity
            // no views can be made.
            if (getActivity() == null) return;


            // Design y 600 is the next row slot after the three drawn in init (210 + 3*130).
            final Button btn = new Button(getActivity());
            btn.setLayoutParams(resizeView(0, 600, 720, 130));
            btn.setBackgroundResource(R.drawable.noimg);
            btn.setTag(3);
            frame.addView(btn);

            ImageView line = new ImageView(getActivity());
            line.setLayoutParams(resizeView(0, 710, 720, 1));
            line.setBackgroundColor(Color.rgb(220, 220, 220));
            frame.addView(line);

            TextView pagelink_title = new TextView(getActivity());
            pagelink_title.setLayoutParams(resizeView(35, 625, 300, 80));
            pagelink_title.setText(title_[3]);
            pagelink_title.setTextSize(17);
            pagelink_title.setTextColor(new mappingTable().main_color);
            frame.addView(pagelink_title);

            team = new TextView(getActivity());
            team.setLayoutParams(resizeView(0, 625,  700, 80));
            team.setTextSize(17);
            team.setGravity(Gravity.RIGHT);
            team.setTextColor(Color.BLACK);
            frame.addView(team);

            // The stored group number must be a valid index into the team list, or get throws.
            team.setText(arrayList_teams.get(main.vendorship.getGroupNo()).toString());

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog_teamList(arrayList_teams);
                }
            });

        }
    };

    /**
     * Adds a row at design y 730, below the team row, showing the given title. Tapping it opens
     * the url in WebViewOnlyActivity.
     */
    private void showScoreUrl(String line ,final String url) {
        final Button btn = new Button(getActivity());
        btn.setLayoutParams(resizeView(0, 730, 720, 130));
        btn.setBackgroundResource(R.drawable.noimg);
        btn.setTag(3);
        frame.addView(btn);

        ImageView line2 = new ImageView(getActivity());
        line2.setLayoutParams(resizeView(0, 840, 720, 1));
        line2.setBackgroundColor(Color.rgb(220, 220, 220));
        frame.addView(line2);

        TextView pagelink_title = new TextView(getActivity());
        pagelink_title.setLayoutParams(resizeView(35, 755, 300, 80));
        pagelink_title.setText(line);
        pagelink_title.setTextSize(17);
        pagelink_title.setTextColor(new mappingTable().main_color);
        frame.addView(pagelink_title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toWebView(url);
            }
        });
    }

    /**
     * Shows the team names as a single-choice list. Only a tapped row followed by confirm changes
     * anything; confirming without a tap just closes the dialog.
     */
    private void Dialog_teamList(ArrayList array_teams) {

        final Dialog dialog = new Dialog(getActivity(), R.style.TANCStyle);
        dialog.setContentView(R.layout.dialog_select_team);

        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText(R.string.title_teamlist);

        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        lv.setDivider(null);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Starts from the current group number, and isSelect is reset so a choice from an earlier
        // dialog is not reused.
        groupNo = main.vendorship.getGroupNo();
        isSelect = false ;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <? > parent, View view, int position, long id) {
                isSelect = true ;
                // The list position equals the index in arrayList_teams, which is the group
                // number.
                groupNo = position ;
            }
        });

        ListAdapter listAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, array_teams);
        lv.setAdapter(listAdapter);

        // 確定加入此團體或取消鈕
        final Button btn = (Button) dialog.findViewById(R.id.btn);
        btn.setText(R.string.btn_confirm);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //加入團體 或 更新自已與本隊的關係
                if(isSelect){
                    team.setText(arrayList_teams.get(groupNo).toString());
                    // v is main.vendorship itself, so the activity's object is changed in place
                    // before it is sent.
                    Vendorship v = main.vendorship ;
                    v.setGroupNo(groupNo);
                    API_updateRelation(v);
                    dialog.cancel();
                }else
                    dialog.cancel();

            }
        });

        dialog.show();
    }
    /**
     * Posts {"vendorship": ...} using g, so dates go out as "yyyy-MM-dd HH:mm:ss". The response is
     * not checked: after any completed post the worker thread calls main.API_getRelation with the
     * vendor number from vendorship's id. Exceptions are only printed.
     */
    public void API_updateRelation(final Vendorship vendorship) {

        final String api_url = getText(R.string.api_updateVendorship).toString();
        Thread t = new Thread(new Runnable() {
            public void run() {

                Bundle data = new Bundle();

                Map map = new HashMap();
                map.put("vendorship", vendorship);

                String requestString = g.toJson(map);
                try {
                    String response = HttpUtile.getHtmlByPost(api_url, requestString);
                    main.API_getRelation(main.vendorship.getId().getVendorNo());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
}
