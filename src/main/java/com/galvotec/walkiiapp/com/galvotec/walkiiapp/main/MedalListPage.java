/*
 * A fragment version of the medal grid, showing the locally stored signed-in account's medals in
 * three columns. onAttach keeps the host, which must be a MedalActivity, and onCreateView only
 * inflates the layout. onActivityCreated sets up the shared image loader, finds the grid, and
 * starts the medal request on a worker thread. The reply comes back through mHandler_medal as a
 * Bundle string and is parsed into Medal objects for ItemAdapter. Unlike the activity, this grid
 * has no tap handling and no empty-state label.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galvotec.walkiiapp.R;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.AnimateFirstDisplayListener;
import com.galvotec.walkiiapp.com.rinnii.walk.tool.HttpUtile;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.Medal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MedalListPage extends Fragment {
    private GridView gvMedalList;
    private MedalActivity main;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MedalActivity; any other host throws
        // ClassCastException here.
        main = (MedalActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Only inflates the layout. View lookups wait until onActivityCreated, when getView()
        // returns this root.
        View rootView=inflater.inflate(R.layout.medal_list,container,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These are the same display options as MedalActivity: the icon_nouser fallback, small
        // RGB_565 bitmaps, and memory and disk caching.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_nouser)
                .showImageOnFail(R.drawable.icon_nouser)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();

        // This re-initialises the process-wide ImageLoader singleton with this fragment's
        // configuration.
        imageLoader.init(config);

        gvMedalList = getView().findViewById(R.id.gv);
        gvMedalList.setNumColumns(3);
        // The grid shows the signed-in account's medals.
        API_GetMedalList(new Account().getLocAccount(getActivity()).getSerialNo());
    }

    /**
     * A message is posted only when the request and parsing finish without throwing. On an
     * exception the stack trace is printed and the grid stays empty.
     */
    private  void API_GetMedalList(final int serialno)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle dataBundle = new Bundle();
                Map gsonMap = new HashMap();
                // The body matches the activity's request, for example {"accountSerialNo":42}.
                gsonMap.put("accountSerialNo", serialno);
                String medalurl = MedalListPage.this.getText(R.string.api_getMedalList).toString();
                Gson gson = new Gson();
                String gsonString = gson.toJson(gsonMap);
                try {
                    String result = HttpUtile.getHtmlByPost(medalurl, gsonString);

                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        String json = jsonObject.getString("dataList");
                        dataBundle.putString("response", json);
                    } else {
                        dataBundle.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(dataBundle);
                    mHandler_medal.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Bound to the main thread's looper, so it may set the grid adapter. A "null" response leaves
     * the grid untouched, while an empty array installs an empty adapter.
     */
    private Handler mHandler_medal = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle dataBundle = msg.getData();
            String response = dataBundle.getString("response");

            //a failed request or a null dataList arrives as the string "null"
            if(!response.equalsIgnoreCase("null"))
            {
                try {
                    ArrayList Medallist = new ArrayList();
                    int indexs = 0;
                    Gson gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                            .create();

                    // The TypeToken keeps List<Medal>, so elements are built as Medal objects.
                    Type listType = new TypeToken<List<Medal>>() {
                    }.getType();
                    List<Medal> medalList = gson.fromJson(response, listType);

                    // Appending at rising indexes keeps the server order.
                    for (Medal medal : medalList) {
                        Medallist.add(indexs, medal);
                        indexs++;
                    }

                    ItemAdapter itemA2 = new ItemAdapter();
                    itemA2.setMedalist(Medallist);
                    gvMedalList.setAdapter(itemA2);
                } catch (Exception e) {
                    // A parse failure only logs the message and leaves any earlier adapter in
                    // place.
                    System.out.println(e.getMessage());
                }
            }
        }
    };

    /**
     * Binds Medal objects to cells the same way as the activity's adapter. getItem returns the
     * position rather than the Medal.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList medallist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public void setMedalist(ArrayList list) {
            medallist = list;
        }
        public int getCount() {
            return medallist.size();
        }

        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ViewHolder holder;
            if(convertView==null)
            {
                convertView=getLayoutInflater().inflate(R.layout.gv_medal,viewGroup,false);
                holder=new ViewHolder();
                holder.medal = (ImageView)convertView.findViewById(R.id.image);
                holder.name=(TextView)convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
            }
            Medal medal = (Medal)medallist.get(i);
            // A title of "0" is shown as a single space. A null title would throw here.
            if(medal.getTitle().equalsIgnoreCase("0"))
            {
                holder.name.setText(" ");
            }
            else
            {
                holder.name.setText(medal.getTitle());
            }
            // Each bind requests the medal image again through the shared loader and options.
            imageLoader.displayImage(medal.getImageUrl(), holder.medal, options, animateFirstListener);

            return convertView;
        }

        private class ViewHolder
        {
            public ImageView medal;
            public TextView name;
        }
    }

}
