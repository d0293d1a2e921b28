/*
 * Shows the recorded video files on a device's SD card and lets the user play or delete them.
 * Listing requests go through the OnlineService singleton: by device id over WAN when the net type
 * is 1, otherwise by hkid over LAN. Replies arrive as callbacks of type 304 that collect raw
 * "key=value;..." strings in filedata. When a reply marks the final chunk, the strings are parsed
 * into FileInfo rows on the UI thread and the adapter is rebound. Scrolling to the end while idle
 * requests the next page. Tapping a row opens an SD playback call and hands its call id to
 * VideoActivity, and two Handlers dismiss the dialogs and cancel stalled calls.
 */
package com.daltatro.cam;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.daltatro.bean.DevInfo;
import com.daltatro.bean.FileInfo;
import com.daltatro.jizhi.R;
import com.daltatro.ui.DensityUtil;
import com.daltatro.ui.PullToRefreshSwipeMenuListView;
import com.daltatro.ui.swipemenulistview.SwipeMenu;
import com.daltatro.ui.swipemenulistview.SwipeMenuCreator;
import com.daltatro.ui.swipemenulistview.SwipeMenuItem;
import com.daltatro.ui.xLoadingDialog;
import com.daltatro.ui.xSdFileListAdapter;
import com.daltatro.ui.xToast;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import x1.Studio.Core.IVideoDataCallBack;
import x1.Studio.Core.OnlineService;

public class TFFileListActivity extends ListActivity implements AbsListView.OnScrollListener, IVideoDataCallBack,
        PullToRefreshSwipeMenuListView.IXListViewListener {

    private int viewIndex = 0;
    private boolean isPlayVideo = false;
    /**
     * One-based page number sent with each listing request; refresh() advances it and a full
     * reload in onRefresh resets it to 1.
     */
    private int currPage = 1;
    private int pageSize = 50;
    /**
     * Adapter index of the last visible row, rewritten on every scroll; used both to detect the
     * list end and to restore the scroll position after rebinding.
     */
    private int lastItem;
    /**
     * Counts raw entries received, so it can exceed videoFileList.size() when entries are dropped.
     */
    private int listCount = 0;
    private int fileSize = 0;
    private String fileName = "";
    private String callID;
    private String devId;

    private DevInfo devInfo;
    private OnlineService ons;

    private PullToRefreshSwipeMenuListView fileLv;
    private xSdFileListAdapter adapter;
    private Dialog loadDialog,callDialog;

    /**
     * Raw entry strings for the page being received; the same list object is handed to
     * updateListView, so it is cleared before the next page is requested.
     */
    private List<String> filedata = new ArrayList<String>();
    public List<FileInfo> videoFileList = new ArrayList<FileInfo>();

    private int count;

    private boolean isRefresh = false;
    private boolean isSearch = false;
    /**
     * Stays true from a next-page request until a final chunk arrives, so at most one page request
     * is in flight from scrolling.
     */
    private boolean isLoadingFile = false;

    public SwipeMenuCreator creator;

	private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_file);
        devInfo = (DevInfo) getIntent().getExtras().getSerializable("devInfo");
        initCallBack();
        initView();
        initEvent();
        getFile();
    }

    @Override
    protected void onResume() {
        // Registers again on every resume so listing replies reach this activity after returning
        // from VideoActivity or another screen.
        initCallBack();
        super.onResume();
    }

    private void initCallBack() {
        ons = OnlineService.getInstance();
        ons.setCallBackData(this);
    }

    private void initView() {
        loadDialog = xLoadingDialog.createLoadingDialog(this, x.Studio.Ali.R.string.loading);
        loadDialog.show(); // 数据读取中

        callDialog = xLoadingDialog.createLoadingDialog(this);

        fileLv = (PullToRefreshSwipeMenuListView) getListView();

        fileLv.setOnScrollListener(this);
        fileLv.setXListViewListener(this);
        fileLv.setPullRefreshEnable(false);

        fileLv.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The swipe menu indexes videoFileList with the position as given, unlike the tap
                // handler.
                fileName = videoFileList.get(position).getfileName();
                int value = 0;
                if (devInfo.getNetType() == 1) {
                    value = ons.doWanDeleteSdFile(devInfo.getDevid(), fileName);

                } else {
                    value = ons.doLanDeleteSdFile(devInfo.getHkid(), fileName);
                }
                // A result of -1 means the device refused or failed the delete; any other value
                // removes the row locally without fetching the list again.
                if (value == -1) {
                    xToast.makeText(TFFileListActivity.this, R.string.sdfile_del_fail).show();
                } else {
                    videoFileList.remove(position);
                    updateList();
                }
            }
        });

        // create a MenuCreator
        creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                    getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
                // set item width
                openItem.setWidth(DensityUtil.dip2px(TFFileListActivity.this, 80));
                // set item title
                openItem.setTitle(R.string.device_delete);
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };

    }

    private void updateList() {
        // Repoints the adapter at the current list and redraws it; used after a local delete,
        // where setSelection is not needed.
        adapter.list = videoFileList;
        adapter.notifyDataSetChanged();
    }

    private void initEvent() {// 列表点击监听事件

        fileLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("initEvent", "setOnItemClickListener");
                // The tapped position is shifted by one, so adapter row 1 maps to videoFileList
                // index 0.
                fileName = videoFileList.get(position - 1).getfileName();
                // Integer.valueOf throws if the size string is not numeric; rows with size "0"
                // never reach here because addFiles drops them.
                fileSize = Integer.valueOf(videoFileList.get(position - 1).getSize());
                playVideo();
            }
        });

    }

    private void playVideo() {
        // After 15 seconds, message 1 shows the playback failure toast and closes the call, unless
        // onPause has removed it first.
        timeoutHandler.sendEmptyMessageDelayed(1, 15000);// 设置超时Handler
        isPlayVideo = false;
        if (devInfo.getNetType() == 1) {
            Log.v("wan", "....." + fileName);
            callID = ons.callWanSdData(devInfo.getDevid(), devInfo.getHkid(), fileName, 0);

        } else {
            Log.v("lan", "....." + fileName);
            callID = ons.callLanSdData(devInfo.getDevid(), devInfo.getHkid(), fileName, 0);
        }
        goVideo();
    }

    private void goVideo() {
        // The call is opened before this runs, so VideoActivity receives a live call id along with
        // the file size, and islive false marks SD playback.
        Intent i = new Intent();
        i.setClass(this, VideoActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("devInfo", devInfo);
        mBundle.putString("callid", callID);
        mBundle.putInt("filesize", fileSize);
        mBundle.putBoolean("islive", false);

        i.putExtras(mBundle);

        startActivity(i);
    }

    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Code 0 dismisses the call dialog, 1 stops the pull-refresh header and 2 dismisses
            // the loading dialog.
            switch (msg.what) {
                case 0:
                    callDialog.dismiss();
                    break;
                case 1:
                    fileLv.stopRefresh();
                    break;
                case 2:
                    loadDialog.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every timeout message dismisses both dialogs; only code 1 also reports failure and
            // closes the call.
            uiHandler.sendEmptyMessage(0);
            uiHandler.sendEmptyMessage(2);
            switch (msg.what) {
                case 1:
                    xToast.makeText(TFFileListActivity.this,
                        R.string.sdfile_fail).show();// 超时无法回放
                    closeVideo();
                    break;

            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        closeVideo();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Drops any pending 5-second listing timeout and 15-second playback timeout, including
        // when VideoActivity comes to the front.
        timeoutHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void getFile() {
        // Message 0 only dismisses the dialogs after 5 seconds if the device has not replied.
        timeoutHandler.sendEmptyMessageDelayed(0, 5000);// 设置超时Handler

        if (devInfo.getNetType() == 1) {// 远程
            ons.doWanSDReadData(devInfo.getDevid(), currPage, pageSize);
        } else {
            ons.doLanReadSdData(devInfo.getHkid(), currPage, pageSize);
        }
    }

    private void addFiles(List<String> sdfile) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // listCount counts raw entries, including ones dropped below.
        listCount += sdfile.size();
        for (int i = 0; i < sdfile.size(); i++) {
            try {
                FileInfo fileInfo = new FileInfo();
                // Example: "name=rec1;size=2048" gives a row with name and date "rec1" and size
                // "2048". An item without "=" throws on index 1 and the whole entry is skipped by
                // the catch.
                String[] info = sdfile.get(i).split(";");
                for (int j = 0; j < info.length; j++) {
                    String key = info[j].split("=")[0];
                    String value = info[j].split("=")[1];
                    if (key.equals("name")) {
                        fileInfo.setfileName(value);
                        fileInfo.setFileDate(value);
                    }
                    if (key.equals("size")) {
                        fileInfo.setSize(value);
                    }
                }
                // Entries reporting size "0" are kept out of the list, though they were still
                // counted in listCount.
                if (!fileInfo.getSize().equals("0")) {
                    videoFileList.add(fileInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs once per raw entry, including skipped ones, so the adapter is rebound after
            // every entry.
            createList(videoFileList);
        }
    }

    private void createList(List<FileInfo> fileList) {
        count = fileList.size();// 前一页的总条数
        if (adapter == null) {
            adapter = new xSdFileListAdapter(this, fileList, null);
            fileLv.setAdapter(adapter);
        } else {
            // setAdapter resets the ListView's scroll position, so setSelection(lastItem) puts the
            // view back where the user was.
            adapter.list = videoFileList;
            fileLv.setAdapter(adapter);
            fileLv.setSelection(lastItem);
        }
        fileLv.setMenuCreator(creator);

    }

    private void closeVideo() {// 关闭视频
        // Clearing callID makes repeated calls from the timeout, the key listener and onDestroy do
        // nothing. WAN needs the device id as well, while LAN closes by call id alone.
        if (callID != null) {
            if (devInfo.getNetType() == 1) {
                ons.closeWanVideo(devInfo.getDevid(), callID);
            } else {
                ons.closeLanVideo(callID);
            }
            callID = null;
        }

    }

    /**
     * Closes any open call on every key pressed in a dialog, and returns false so the dialog still
     * handles the key itself.
     */
    class LoadingDialogOnKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            closeVideo();
            return false;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Log.e("FileActivitry", " OnKeyDown");
                finishActivity();
            }
            break;
            default:
            break;
        }
        // Returning true for every key consumes all key events here, not only the back key.
        return true;
    }

    public void goBack(View v) {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    private void refresh() {
        // Clears the raw strings of the previous page before asking for the next, so addFiles only
        // appends new entries.
        filedata.clear();
        isRefresh = true;
        currPage++;
        getFile();
    }


    /**
     * Carries one page's raw strings onto the UI thread, where the loading dialog is closed and
     * the rows are parsed.
     */
    private class updateListView implements Runnable {
        List<String> sdfile;

        public updateListView(List<String> sdfile) {
            this.sdfile = sdfile;
        }

        @Override
        public void run() {
            loadDialog.dismiss();
            addFiles(sdfile);
        }

    }

    /**
     * Left empty: this screen acts only on the type 304 listing replies below.
     */
    @Override
    public void OnCallbackFunForRegionMonServer(int iFlag) {

    }

    @Override
    public void OnCallbackFunForDataServer(String CallId, ByteBuffer Buf, int mFrameWidth, int mFrameHeight, int mEncode, int mTime) {

    }

    @Override
    public void OnCallbackFunForUnDecodeDataServer(String CallId, byte[] Buf, int mFrameWidth, int mFrameHeight, int mEncode, int mTime, int mFream) {

    }

    @Override
    public void OnCallbackFunForIPRateData(String Ip) {

    }

    @Override
    public void OnCallbackFunForLanDate(String devid, String devType, int hkid, int channal, int stats, String audioType) {
        // The LAN listing reply comes with devid "304". Each entry is in devType, and only an hkid
        // above 0 carries one.
        if (devid.equals("304")) {
            if (hkid > 0) {
                if (filedata != null) {
                    filedata.add(devType);
                }
                // An hkid of 1 marks the final entry; parsing is posted through runOnUiThread so
                // the adapter is touched on the UI thread whichever thread delivers the callback.
                if (hkid == 1) {

                    uiHandler.sendEmptyMessage(1);

                    isLoadingFile = false;
                    runOnUiThread(new updateListView(filedata));
                    uiHandler.sendEmptyMessage(2);
                }
            }
        }
    }

    @Override
    public void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, String AttachValueBuf) {
        // The WAN listing reply has type 304 and one entry in AttachValueBuf; a Result of 1 marks
        // the final chunk.
        if (Type == 304) {
            if (filedata != null) {
                filedata.add(AttachValueBuf);
            }
            if (Result == 1) {
                isLoadingFile = false;
                runOnUiThread(new updateListView(filedata));
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void OnCallbackFunForGetItem(byte[] byteArray, int result) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.e("onScrollStateChanged", "lastItem=" + lastItem + ",listCount=" + listCount);
        // Example: with 50 rows loaded, a first visible index of 40 and 11 visible rows gives
        // lastItem 50, so stopping there requests page currPage + 1.
        if (lastItem == videoFileList.size() && scrollState == SCROLL_STATE_IDLE) {
            Log.e("onScrollStateChanged", "isLoadingFile=" + isLoadingFile);
            if (!isLoadingFile) {
                isLoadingFile = true;
                refresh();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index of the bottom visible row in adapter positions, which include the leading row that
        // the tap handler offsets.
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onRefresh() {
        // With viewIndex 1 this reloads from page 1, dropping all raw and parsed entries, and
        // stops the header after 2 seconds. Otherwise it only stops the header.
        if (viewIndex == 1) {
            listCount = 0;
            currPage = 1;
            filedata.clear();
            videoFileList.clear();
            getFile();
            uiHandler.sendEmptyMessageDelayed(1, 2000);
        } else {
            uiHandler.sendEmptyMessage(1);
        }

    }

    @Override
    public void onLoadMore() {

    }
}
