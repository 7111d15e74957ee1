/*
 * Fragment version of the medal grid that loads medals for the locally stored account, with no
 * vendor filter, tap handling or empty-state label. It casts its host to MedalActivity on attach,
 * builds the image options and loader configuration once the activity exists, then fetches the
 * list on a worker thread and fills a three-column grid from mHandler_medal. A failed request, a
 * "null" reply or a parse error leaves the grid without an adapter.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.profile;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MedalListPage extends Fragment{

    private GridView gvMedalList;
    /**
     * Set in onAttach by casting the host, so this fragment can only be attached to a
     * MedalActivity.
     */
    private MedalActivity main;

    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        main=(MedalActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.medal_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView is usable here because onCreateView has already inflated medal_list, which holds
        // the grid.
        super.onActivityCreated(savedInstanceState);

        // Missing or failing image URLs fall back to icon_nouser; RGB_565 stores 2 bytes per
        // pixel.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon_nouser)
                .showImageOnFail(R.drawable.icon_nouser)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getActivity()).defaultDisplayImageOptions(options).memoryCache(
                new WeakMemoryCache()).tasksProcessingOrder(
                QueueProcessingType.FIFO).build();
        // Configures the shared ImageLoader singleton, the same one MedalActivity configures.
        imageLoader.init(config);

        gvMedalList=(GridView) getView().findViewById(R.id.gv);
        gvMedalList.setNumColumns(3);
        // The grid shows the signed-in account's medals.
        API_GetMedalList(new Account().getLocAccount(getActivity()).getSerialNo());

    }

    /**
     * setMedalist must be called before the grid asks for items, because getCount reads the list's
     * size.
     */
    class ItemAdapter extends BaseAdapter {
        private ArrayList medallist;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        public void setMedalist(ArrayList mList) {
            medallist = mList;
        }

        @Override
        public int getCount() {
            return medallist.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the Medal; nothing in this fragment reads items
            // back.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Cells are inflated once and then recycled, with their views cached in a ViewHolder
            // tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.gv_medal, viewGroup, false);
                holder = new ViewHolder();
                holder.medal = (ImageView) view.findViewById(R.id.image);
                holder.name= (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Medal data = (Medal) medallist.get(i);
            // A title of "0" (any case) is shown as a blank label instead of the literal text.
            if(data.getTitle().equalsIgnoreCase("0")){
                holder.name.setText(" ");
            }else{
                holder.name.setText(data.getTitle());
            }

            imageLoader.displayImage(data.getImageUrl(), holder.medal, options, animateFirstListener);

            return view;
        }

        private class ViewHolder {
            public ImageView medal;
            public TextView name;
        }

    }

    private Handler mHandler_medal = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = msg.getData().getString("response");

            // The "null" sentinel ends handling without touching the grid.
            if (result.equalsIgnoreCase("null")) {

                return;
            }

            try {
                List<Medal> list;
                ArrayList medallist= new ArrayList<Medal>();
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                list = gson.fromJson(result, new TypeToken<List<Medal>>() {}.getType());

                int i=0;
                for (Medal item : list){
                    // Inserting at index i while i equals the current size appends, so the grid
                    // keeps the server's order.
                    medallist.add(i, item);
                    i++;
                }
                ItemAdapter adapter= new ItemAdapter();
                adapter.setMedalist(medallist);
                gvMedalList.setAdapter(adapter);

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    };
    /**
     * Unlike the activity's version, a failure here sends no message, so the handler is not called
     * at all.
     */
    private void API_GetMedalList(final  int id)
    {
        Thread thread = new Thread(new Runnable() {
            public void run(){
                Bundle data = new Bundle();
                Map<String, Object> mapParams = new HashMap<String, Object>();
                mapParams.put("accountSerialNo", id);

                String url = getText(R.string.api_getMedalList).toString();
                // Sends {"accountSerialNo": id} as the POST body and forwards the reply's
                // "dataList" string.
                String postData = new Gson().toJson(mapParams);

                try {
                    String  result = HttpUtile.getHtmlByPost(url, postData);

                    JSONObject jsonObject = new JSONObject(result);
                    String dataList="dataList";
                    result=jsonObject.getString(dataList);

                    if (result != null) {
                        data.putString("response", result);
                    }else{
                        data.putString("response", "null");
                    }

                    Message msg = new Message();
                    msg.setData(data);
                    mHandler_medal.sendMessage(msg);

                } catch (Exception e) { e.printStackTrace(); }
            }
        });thread.start();
    }
}
