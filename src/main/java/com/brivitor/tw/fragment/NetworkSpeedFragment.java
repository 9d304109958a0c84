/*
 * Runs connection tests on a worker thread and streams the results into a scrolling text view.
 * configure sets the mode and creates ResultHandler, and createView builds the screen for that
 * mode. A click on the check button passes a 500 ms debounce and calls runNetworkTest. The worker
 * appends lines to the shared resultBuilder and posts what-codes that ResultHandler turns into UI
 * changes: refresh the text and scroll, show the empty-node toast, or set the button label. The
 * testing flag keeps one test at a time, and onDestroy clears the handler so a worker still
 * running skips its null-checked posts.
 */
package com.brivitor.tw.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.new_brivitor.NewPlayer;
import com.brivitor.tw.R;
import com.brivitor.tw.BriviTor;
import com.brivitor.tw.bean.ControlBean;
import com.brivitor.tw.bean.ControlInfoBean;
import com.brivitor.tw.bean.Pad;
import com.brivitor.tw.bean.PadControlBean;
import com.brivitor.tw.bean.VideoBean;
import com.brivitor.tw.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Network test screen. Mode 0 telnets port 80 on each of serverAddresses. Mode 1 tests the control
 * nodes of pads from padControl. configure must run before createView, which reads mode and fills
 * the spinner in mode 1.
 */
public class NetworkSpeedFragment extends BaseFragment implements View.OnClickListener {
    private View contentView;
    private Button checkButton;
    private PadControlBean padControl;
    /**
     * 0 selects server telnet tests and 1 selects pad control-node tests; createView and the
     * worker both branch on it.
     */
    private int mode;
    /**
     * Created in configure, and rebuilt by onClick if onDestroy has cleared it.
     */
    private ResultHandler handler;
    private String[] serverAddresses;
    private TextView contentText;
    private ScrollView scrollView;
    /**
     * Written by the worker thread and read by ResultHandler on the handler's thread; each test
     * run starts a new one.
     */
    private StringBuilder resultBuilder;
    private Thread testThread;
    private Spinner padSpinner;
    private LinearLayout spinnerLayout;
    /**
     * Set in runNetworkTest, and cleared by the worker when its loop ends or by onDestroy.
     */
    private boolean testing = false;
    /**
     * 记录用户上次点击"测速"的时间
     */
    private long lastClickTime;

    /**
     * Also creates the handler. For any mode other than 1, padControl is left unset.
     */
    public void configure(int mode, PadControlBean padControl) {
        handler = new ResultHandler();
        this.mode = mode;
        if (mode == 1) {
            this.padControl = padControl;
        }
    }

    /**
     * Adds one pad code per pad, in pad-list order, then one extra entry for all pads. For 3 pads,
     * positions 0-2 pick a pad and position 3 means all.
     */
    public void fillPadSpinner() {
        padCodes = new ArrayList<String>();
        for (int i = 0; i < padControl.getPads().size(); i++) {
            Pad pad = padControl.getPads().get(i);
            padCodes.add(pad.getPadCode());
        }
        padCodes.add(context.getResources().getString(R.string.all_cloud_phone));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
                padCodes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        padSpinner.setAdapter(adapter);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_network_speed, null);
        checkButton = (Button) contentView.findViewById(R.id.check_network);
        contentText = (TextView) contentView.findViewById(R.id.test_Content);
        scrollView = (ScrollView) contentView.findViewById(R.id.contentScrollView);
        padSpinner = (Spinner) contentView.findViewById(R.id.spinner);
        spinnerLayout = (LinearLayout) contentView.findViewById(R.id.spinner_layout);
        // Only modes 0 and 1 set the spinner row's visibility; mode 1 also needs padControl,
        // because fillPadSpinner reads its pads.
        if (mode == 0) {
            spinnerLayout.setVisibility(View.GONE);
        } else if (mode == 1) {
            spinnerLayout.setVisibility(View.VISIBLE);
            fillPadSpinner();
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        checkButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing handler makes the worker's null checks skip posting once the fragment is gone;
        // what is already queued is dropped with it.
        testing = false;
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // A thread still running is interrupted; in either branch the reference is dropped.
        if ((null != testThread) && testThread.isAlive()) {
            if (BriviTor.verboseLog) {
                Log.d(getClass().getName(), "thread.name=" + testThread.getName() + "\t\t" + "thread.id=" + testThread.getId() + "\t\t" + "thread.state=" + testThread.getState());
            }
            try {
                testThread.interrupt();
            } catch (Exception e) {
                Log.d(this.getClass().getSimpleName(), e.toString());
            } finally {
                testThread = null;
            }
        } else if (testThread != null) {
            if (BriviTor.verboseLog) {
                Log.d(getClass().getName(), "thread.name=" + testThread.getName() + "\t\t" + "thread.id=" + testThread.getId() + "\t\t" + "thread.state=" + testThread.getState());
            }
            testThread = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.check_network) {

            // The button label changes to the testing text before the debounce check, so even an
            // ignored click sets it. A handler cleared by onDestroy is rebuilt first.
            if (null != handler) {
                handler.sendMessage(handler.obtainMessage(Integer.MIN_VALUE, context.getResources().getString(R.string.testing)));
            } else {
                handler = new ResultHandler();
                handler.sendMessage(handler.obtainMessage(Integer.MIN_VALUE, context.getResources().getString(R.string.testing)));
            }

            // Every click, ignored or not, moves lastClickTime, so rapid taps keep extending the
            // window. With clicks at 0, 300 and 700 ms the test runs only at 0, because 300-0 and
            // 700-300 are both under 500.
            if (System.currentTimeMillis() - lastClickTime < 500L) {
                lastClickTime = System.currentTimeMillis();
                return;
            }
            lastClickTime = System.currentTimeMillis();
            runNetworkTest();
        }
    }

    public class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Integer.MAX_VALUE refreshes the text from resultBuilder, 1073741823 shows the empty
            // control-node toast, and Integer.MIN_VALUE puts msg.obj on the check button; other
            // codes do nothing.
            if (msg.what == Integer.MAX_VALUE) {
                contentText.setText(resultBuilder.toString());
                scrollToBottom(scrollView, contentText);
            } else if (msg.what == 1073741823) {
                Toast.makeText(context, context.getResources().getString(R.string.control_node_data_is_empty), Toast.LENGTH_SHORT).show();
            } else if (msg.what == Integer.MIN_VALUE) {
                String text = String.valueOf(msg.obj);
                checkButton.setText(text);
            }
        }
    }

    /**
     * Because the method is synchronized, two callers cannot both see testing as false and start
     * two workers; the worker clears the flag itself when done.
     */
    public synchronized void runNetworkTest() {
        if (testing) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.network_testing_try_later));
        } else {
            //测试前清空上一次的测试数据
            contentText.setText("");
            testing = true;
            resultBuilder = new StringBuilder();
            resultBuilder.append(context.getResources().getString(R.string.connecting) + "\n");
            if (null != handler) {
                // Shows the connecting line right away, before the worker starts.
                handler.sendEmptyMessage(Integer.MAX_VALUE);
            } else {
                Log.d(getClass().getSimpleName(), "168:mHandler==null");
            }
            // The worker reads mode, padControl and the spinner selection and writes
            // resultBuilder; every view change it causes goes through the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mode == 0) {
                        for (int i = 0; i < serverAddresses.length; i++) {
                            resultBuilder.append(context.getResources().getString(R.string.try_connecting_server) + (i + 1) + "\n");
                            if (null != handler) {
                                handler.sendEmptyMessage(Integer.MAX_VALUE);
                            }
                            // Tests port 80 on each address, one after another; testTelnet appends
                            // and posts each result.
                            testTelnet(serverAddresses[i], 80);
                        }
                        testing = false;
                        if (null != handler) {
                            handler.sendMessage(handler.obtainMessage(Integer.MIN_VALUE, context.getResources().getString(R.string.retesting)));
                        } else {
                            Log.d(getClass().getSimpleName(), "183:mHandler==null");
                        }
                    } else if (mode == 1) {
                        // The last spinner entry is the all-pads entry added by fillPadSpinner;
                        // any other position tests just that pad.
                        int position = padSpinner.getSelectedItemPosition();
                        if (position != (padSpinner.getAdapter().getCount() - 1)) {
                            Pad pad = getPad(position);
                            String controlCode = pad.getControlCode();
                            String videoCode = pad.getVideoCode();
                            ControlBean control = findControl(controlCode);
                            findVideo(videoCode);
                            resultBuilder.append(context.getResources().getString(R.string.testing_cloud_phone) + ":" + pad.getPadCode() + "\n");
                            postHandlerMessage(Integer.MAX_VALUE);
                            // Only the exact string "2.0" counts as version 2; a null protocol
                            // gives false.
                            boolean isV2 = ("2.0").equals(pad.getControlProtocol());
                            // A pad whose control code matches no control has no node to test.
                            if (control == null) {
                                postHandlerMessage(1073741823);
                            }
                            // The null check in the loop condition skips the loop for an unmatched
                            // control, after the toast code above has been posted.
                            for (int j = 0; control != null && j < control.getControlInfoList().size(); j++) {
                                ControlInfoBean controlInfoBean = control.getControlInfoList().get(j);
                                resultBuilder.append(context.getResources().getString(R.string.testing_control_node) + (j + 1) + ":");
                                testControlNode(isV2, controlInfoBean.getControlIp(), controlInfoBean.getControlPort());
                            }
                            testing = false;
                        } else {
                            // Tests every pad in turn, repeating the single-pad steps; the toast
                            // is posted once for each pad whose control is unmatched.
                            for (Pad pad : padControl.getPads()) {
                                String controlCode = pad.getControlCode();
                                String videoCode = pad.getVideoCode();
                                ControlBean control = findControl(controlCode);
                                findVideo(videoCode);
                                resultBuilder.append(context.getResources().getString(R.string.testing_cloud_phone) + ":" + pad.getPadCode() + "\n");
                                postHandlerMessage(Integer.MAX_VALUE);
                                boolean isV2 = ("2.0").equals(pad.getControlProtocol());
                                if (control == null) {
                                    postHandlerMessage(1073741823);
                                }
                                for (int j = 0; control != null && j < control.getControlInfoList().size(); j++) {
                                    ControlInfoBean controlInfoBean = control.getControlInfoList().get(j);
                                    resultBuilder.append(context.getResources().getString(R.string.testing_control_node) + (j + 1) + ":");
                                    testControlNode(isV2, controlInfoBean.getControlIp(), controlInfoBean.getControlPort());
                                }
                            }
                            testing = false;
                        }
                        // Sent after testing is cleared, so by the time the button reads retesting
                        // a new run can start.
                        if (null != handler) {
                            handler.sendMessage(handler.obtainMessage(Integer.MIN_VALUE, context.getResources().getString(R.string.retesting)));
                        } else {
                            Log.d(getClass().getSimpleName(), "215:mHandler==null");
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Drops the message when onDestroy has cleared the handler.
     */
    public void postHandlerMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    List<String> padCodes;

    /**
     * Linear search by control code that returns the first match or null; controlCode must be
     * non-null, since equals is called on it.
     */
    public ControlBean findControl(String controlCode) {
        List<ControlBean> controls = padControl.getControls();
        Log.d("networkSpeed", "controlCode:" + controlCode + ":size" + padControl.getControls().size());
        for (ControlBean control : controls) {
            Log.d("networkSpeed", "getVideoCode:" + control.getControlCode());
            if (controlCode.equals(control.getControlCode())) {
                return control;
            }
        }
        return null;
    }

    /**
     * Same linear search over padControl's videos, returning the first match or null; videoCode
     * must be non-null.
     */
    public VideoBean findVideo(String videoCode) {
        List<VideoBean> videos = padControl.getVideos();
        Log.d("networkSpeed", "videoCode:" + videoCode + ":size" + padControl.getVideos().size());
        for (VideoBean video : videos) {
            Log.d("networkSpeed", "getVideoCode:" + video.getVideoCode());
            if (videoCode.equals(video.getVideoCode())) {
                return video;
            }
        }
        return null;
    }

    /**
     * Indexes padControl's pads; spinner positions line up with it because fillPadSpinner added
     * the codes in the same order.
     */
    public Pad getPad(int position) {
        return padControl.getPads().get(position);
    }

    /**
     *
     * 以Telnet方式测试服务器是否可连接
     */
    public void testTelnet(String addrTelnet, int port) {
        // NewPlayer.telnet returning 0 means success. Any other value is shown as the error code;
        // for example, a result of 5 appends the failure text, a tab, the error-code label and 5.
        int result = NewPlayer.telnet(addrTelnet, port);
        switch (result) {
            case 0:
                resultBuilder.append(context.getResources().getString(R.string.connect_success));
                break;
            default:
                resultBuilder.append(context.getResources().getString(R.string.connect_failed) + "\t" + context.getResources().getString(R.string.error_code) + result);
                break;
        }
        resultBuilder.append("\n\n");
        postHandlerMessage(Integer.MAX_VALUE);
    }

    public void testControlNode(boolean isV2, String addr, int port) {
        //若检测到中控节点数据不存在或为空，发ControlInfo为空的message
        if (null == padControl || null == padControl.getControls() || padControl.getControls().size() == 0
                || null == padControl.getPads() || padControl.getPads().size() == 0) {
            postHandlerMessage(1073741823);
            return;
        }
        Log.d("networkSpeed", "addr:" + addr);
        Log.d("networkSpeed", "port:" + port);
        // A blank address such as "  " is reported as a data error without a connection attempt;
        // addr must be non-null here.
        if (!addr.trim().equals("")) {
            // Read the same way as in testTelnet: 0 is success and any other value is shown as the
            // error code.
            int result = NewPlayer.connectControlTest(addr, port);
            switch (result) {
                case 0:
                    resultBuilder.append(context.getResources().getString(R.string.connect_success));
                    break;
                default:
                    resultBuilder.append(context.getResources().getString(R.string.connect_failed) + "\t" + context.getResources().getString(R.string.error_code) + result);
                    break;
            }
        } else {
            resultBuilder.append(context.getResources().getString(R.string.connect_failed) + "\t" + context.getResources().getString(R.string.data_error));
        }
        // A blank line separates results; the handler then shows the updated text.
        resultBuilder.append("\n\n");
        postHandlerMessage(Integer.MAX_VALUE);
    }

    /**
     * 滚动至底部
     */
    public void scrollToBottom(final ScrollView scroll, final View inner) {
        // Posted rather than run at once, so the scroll happens after the message that set the
        // text has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // 内层高度超过外层
                int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(0, offset);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
