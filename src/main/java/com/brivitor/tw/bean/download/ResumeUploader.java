/*
 * Uploads a file in steps. upload first asks the server how many files the pad already has.
 * checkInstantUpload then hashes the file on a pool thread and offers the digests, so the server
 * can accept the file without its bytes. Only when the server answers resultCode -1 does
 * startUpload fall back to uploadChunk. uploadChunk sends one Base64 chunk from the saved offset,
 * stores the new offset after each accepted chunk and calls itself from the response. Progress,
 * completion and errors go to one static listener, and the upload URL, context and padCode are
 * static too, so the last constructed instance sets them for all instances.
 */
package com.brivitor.tw.bean.download;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brivitor.tw.R;
import com.brivitor.tw.api.ServerApi;
import com.brivitor.tw.http.ApiRequest;
import com.brivitor.tw.bean.FileAccessI;
import com.brivitor.tw.util.FileDigestUtils;
import com.brivitor.tw.util.SharedPrefUtil;
import com.brivitor.tw.util.ToastUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;

public class ResumeUploader {
    /**
     * Static scratch array for a trimmed short chunk; every upload writes it, so it holds only the
     * latest one.
     */
    private static byte[] chunkBuffer;

    /**
     * These are static, so each constructor given a usable address overwrites them for every
     * instance.
     */
    private static String statusUrl, resumeUploadUrl;
    private static Context appContext;
    private String baseUrl, cancelUrl;
    private Handler handler;
    private static String padCode;
    private String resultInfo;
    /**
     * A single listener serves every upload; callbacks pass the UpFileBean so the receiver can
     * tell files apart. While it is null, events are dropped.
     */
    static UploadListener listener;
    //网络操作
    static AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * 把数据进行Base64编码
     */
    private static String encodeBase64(byte[] buffer) {
        // Base64.DEFAULT adds line breaks to the output; the text is sent as the fileData
        // parameter.
        return Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
    }

    public interface UploadListener {
        void onUploadProgress(UpFileBean bean, long finishedSize, long totalSize);

        void onUploadError(String errorMsg, UpFileBean bean);

        void onUploadComplete(UpFileBean bean);
    }

    public static void setListener(UploadListener listener) {
        ResumeUploader.listener = listener;
    }

    // 构造方法
    public ResumeUploader(Context context, String serverUrl, Handler handler) {
        this.baseUrl = serverUrl;
        //用全局的上下文对象
        appContext = context.getApplicationContext();
        this.handler = handler;
        // When serverUrl equals this marker string, only a toast is shown and the static URLs keep
        // whatever an earlier instance set.
        if (baseUrl.equals("无")) {
            Toast.makeText(context, "获取服务器地址失败", Toast.LENGTH_SHORT).show();
        } else {
            // client=android is fixed in the query string; the remaining fields go in the
            // multipart body of each chunk post.
            resumeUploadUrl = baseUrl + "/upload/resumeUpload.html?client=android";
            cancelUrl = baseUrl + "/upload/cancelUpload.html";
            statusUrl = baseUrl + "/upload/getUploadStatus.html";
            Log.d("mResumeUploadUrl", resumeUploadUrl);
        }
    }

    /**
     * 创建一个上传对象
     */
    public static ResumeUploader create(Context context, String serverUrl, Handler handler) {
        return new ResumeUploader(context, serverUrl, handler);
    }


    /**
     * 上传文件
     * file:上传的文件
     * padCode:padCode
     */

    public void upload(String padCode, UpFileBean file) {
        Log.d("upFile", "upBug_开始上传");
        // checkUploadCount uses this value; the instant and chunked steps read padCode from the
        // bean instead.
        ResumeUploader.padCode = padCode;
        // With a null baseUrl nothing is sent and no listener callback fires.
        if (baseUrl != null) {
            //先检测已上传的文件数量
            String selectCountUrl = baseUrl + "/upload/selectCount.html";
            Log.d("upFile", file.getFileName() + "starUpLoadFile");
            checkUploadCount(selectCountUrl, ResumeUploader.padCode, file);
        }
    }

    /**
     * Acts as a gate before any hashing: the server's resultInfo is parsed as an integer count.
     * Example: "12" gives 12 < 30, so the instant upload starts; "30" reports the monthly limit
     * through onUploadError. Failures and error codes also end in onUploadError.
     */
    private void checkUploadCount(String selectCountUrl, String padCode, final UpFileBean file) {
        Log.d("upFile", file.getFileName() + "检测已经上传脚本的个数");
        ServerApi.getInstance().selectCount(appContext, padCode, new ApiRequest(null, "get statistics") {
            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                resultInfo = data.getString("resultInfo");
                if (Integer.valueOf(resultInfo) < 30) {
                    Log.d("upFile", file.getFileName() + "开始秒传");
                    //调用秒传方法
                    checkInstantUpload(file);
                } else {
                    if (listener != null) {
                        listener.onUploadError("每月最多上传30个文件", file);
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                Log.d("upFile", "检测数量失败");
                if (listener != null) {
                    listener.onUploadError(message, file);
                }
            }

            @Override
            public void onErrorCode(JSONObject data) {
                super.onErrorCode(data);
                Log.d("upFile", "检测数量失败");
                if (listener != null) {
                    listener.onUploadError(data.getString("resultInfo"), file);
                }
            }
        });
    }

    /**
     * 秒传，发送文件的形式是一串Md5的序列化，所以要单独开线程去计算
     *
     * @param file
     */
    public void checkInstantUpload(final UpFileBean file) {
        try {
            ThreadOperator.execute(new Runnable() {
                @Override
                public void run() {
                    // Locks on the String object returned by getPath, so digest runs that lock the
                    // same string object take turns.
                    synchronized (file.getUpFile().getPath()) {
                        // Both digests read the whole file, which is why this runs on a pool
                        // thread and not the caller's thread.
                        String md5 = FileDigestUtils.computeFileDigest(file.getUpFile(), "MD5");
                        String sha1 = FileDigestUtils.computeFileDigest(file.getUpFile(), "SHA");
                        final FileHashes hashes = new FileHashes(md5, sha1);
                        if (hashes != null) {
                            // The server is sent the file name, both digests and the install flag;
                            // onSuccess means it accepted the file without any bytes being sent.
                            ServerApi.getInstance().speedUpload(appContext, file.getPadCode(), file.getFileName(),
                                    hashes.getMd5(), hashes.getSha1(), file.getAutoInstall(), new ApiRequest(null, "get statistics") {
                                        @Override
                                        public void onSuccess(JSONObject data) {
                                            super.onSuccess(data);
                                            //秒传成功
                                            Log.d("upFile", file.getFileName() + "秒传成功");
                                            if (listener != null) {
                                                // Progress is reported as full (the file length for
                                                // both values) before completion, and state 0 marks
                                                // the file as done.
                                                listener.onUploadProgress(file, file.getFileLength(), file.getFileLength());
                                                file.setUpFileState(0);
                                                listener.onUploadComplete(file);
                                                // The uploadId from the response is saved with the
                                                // bean through UploadFileStore, which matches the
                                                // row by file path.
                                                String uploadId = data.getString("uploadId");
                                                file.setUploadId(uploadId);
                                                UploadFileStore.getInstance(appContext).update(file);
                                            }
                                            Toast.makeText(appContext, data.getString("resultInfo"), Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            super.onFailure(message);
                                            if (listener != null) {
                                                listener.onUploadError(message, file);
                                            }
                                        }

                                        @Override
                                        public void onErrorCode(JSONObject data) {
                                            super.onErrorCode(data);
                                            try {
                                                int resultCode = data.getInteger("resultCode");
                                                // Only resultCode -1 leads to the chunked upload,
                                                // which starts at the bean's saved finishedSize; any
                                                // other code goes to onUploadError.
                                                if (resultCode == -1) {
                                                    Log.d("upFile", file.getFileName() + "开始正常上传");
                                                    startUpload(file);
                                                } else {
                                                    Log.d("upFile", "秒传失败");
                                                    if (listener != null) {
                                                        listener.onUploadError(data.getString("resultInfo"), file);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // This handles a missing resultCode (null unboxing)
                                                // and anything startUpload throws, and reports it as
                                                // an upload error.
                                                if (listener != null) {
                                                    listener.onUploadError(e.getMessage(), file);
                                                }
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if handing the task to the pool throws; exceptions inside run happen on
            // the pool thread and are not caught here.
            ToastUtil.showToast(appContext, "解析文件异常");
            e.printStackTrace();
        }
    }

    /**
     * 开始上传
     */
    public void startUpload(UpFileBean upFile) throws Exception {
        // No request is sent for a missing or empty file. The listener gets onUploadComplete, not
        // an error, and a toast names the problem.
        if (!upFile.getUpFile().exists() || upFile.getUpFile().length() <= 0) {
            if (listener!=null) {
                listener.onUploadComplete(upFile);
            }
            Toast.makeText(appContext, appContext.getResources().getString(R.string.file_is_null), Toast.LENGTH_SHORT).show();
        } else {
            Log.d("upFile", upFile.getFileName() + "正常上传");
            uploadChunk(upFile);
        }
    }

    public void uploadChunk(final UpFileBean file) {
        // This is the resume point: 0 for a new bean, and the last offset the server accepted for
        // one loaded from the database.
        long start = file.getFinishedSize();
        FileAccessI randomFile = null;
        try {
            // A file that cannot be opened is reported through onUploadError, and the chunk chain
            // stops.
            randomFile = new FileAccessI(file.getUpFile().getPath(), 0);
        } catch (IOException e) {
            if (listener!=null) {
                listener.onUploadError(e.getMessage(), file);
            }
            e.printStackTrace();
            return;
        }
        final long fileLength = randomFile.getFileLength();
        // 状态8表示暂停
        Log.d("upFile", file.getFileName() + "isPause:" + (file.getUpFileState() == 8));
        // Stops without any callback when the offset is at or past the end, or when the state is
        // 8. A pause therefore takes effect at the next chunk boundary, after the request in
        // flight answers.
        if (start >= fileLength || file.getUpFileState() == 8) {
            randomFile.close();
            return;
        }
        String fileName = file.getFileName();
        String autoInstall = file.getAutoInstall();
        // Reads the chunk that begins at start; detail.length is the number of bytes actually
        // read.
        FileAccessI.Detail detail = randomFile.getContent(start);
        randomFile.close();
        long realSize = detail.length;
        byte[] buffer = detail.bytes;

        // The chunk that reaches the file length is the last one, also when the length is an
        // exact multiple of 512000. realSize is the number of bytes actually read.
        int finish = start + realSize >= fileLength ? 1 : 0;              // 是否最后一块
        Log.d("upFile", file.getFileName() + "是否最后一段:" + finish);
        RequestParams params = new RequestParams();
        // Session and user are read from shared preferences for each chunk, so a change between
        // chunks applies mid-file.
        params.put("sessionId", SharedPrefUtil.getPref(appContext, "session_id", "").toString());
        params.put("userId", SharedPrefUtil.getPref(appContext, "userId", 0).toString());
        // padCode comes from the bean, so uploads to different pads at once keep their own.
        params.put("padCode", file.getPadCode());
        params.put("fileName", fileName);
        params.put("autoInstall", autoInstall);
        // start tells the server where this chunk belongs, and finish (1 or 0) marks the last
        // chunk.
        params.put("start", start);
        params.put("finish", finish);
        //分段上传文件信息
        if (realSize < 512000L) {
            chunkBuffer = Arrays.copyOf(buffer, (int) realSize);
            params.put("fileData", encodeBase64(chunkBuffer));
        } else {
            params.put("fileData", encodeBase64(buffer));
        }
        params.setForceMultipartEntityContentType(true);
        // Computed now and captured by the callback; it becomes the stored offset only if the
        // server accepts this chunk.
        final long nextStart = start + realSize;
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }
        // Each chunk request gets two minutes; the client is static, so this timeout applies to
        // every upload.
        httpClient.setTimeout(120 * 1000);

        httpClient.post(resumeUploadUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("upFile", file.getFileName() + "response:" + response.toString());
                try {
                    // resultCode "2" means the chunk was taken and more is expected. The next
                    // chunk is sent only from here, so each file has one request in flight at a
                    // time. Example: start 0 and realSize 512,000 save nextStart 512,000, and the
                    // next read begins there.
                    if (response.getString("resultCode").equals("2")) {
                        // The offset is stored once the server has the chunk, so a restart
                        // continues from the first byte the server lacks.
                        file.setFinishedSize(nextStart);
                        UploadFileStore.getInstance(appContext).update(file);
                        if (listener != null) {
                            listener.onUploadProgress(file, nextStart, fileLength);
                        }
                        Log.d("upFile", "继续");
                        //注意：需要更新下标
                        uploadChunk(file);
                    } else if (response.getString("resultCode").equals("0")) {
                        // resultCode "0" means the whole file was received; state 0 and the
                        // uploadId are stored as after an instant upload.
                        Log.d("upFile", "一个文件上传完");
                        if (listener != null) {
                            listener.onUploadProgress(file, fileLength, fileLength);
                            file.setUpFileState(0);
                            listener.onUploadComplete(file);
                            String uploadId = response.getString("uploadId");
                            file.setUploadId(uploadId);
                            UploadFileStore.getInstance(appContext).update(file);
                        }

                    } else if (listener != null) {
                        listener.onUploadError(response.getString("resultInfo"), file);
                    }
                } catch (JSONException e) {
                    Log.d("upFile", "分段上传失败");
                    if (listener != null) {
                        listener.onUploadError(e.getMessage(), file);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Any HTTP failure ends the chain. finishedSize still holds the last accepted
                // offset, so a later uploadChunk for the same bean resumes there.
                if (listener != null) {
                    listener.onUploadError("网络异常，上传失败", file);
                }
            }

        });

    }

    /**
     * 判断列表中是否已有该路径的文件
     *
     * @param path 文件路径
     * @param uploadFiles
     * @return
     */
    public static boolean containsPath(String path, List<UpFileBean> uploadFiles) {
        // Linear scan comparing exact path strings; an empty list gives false, and a null list
        // throws.
        boolean value = false;
        Log.d("upFile", "需要加入的文件路径：" + path);
        for (UpFileBean uploadBean : uploadFiles) {
            Log.d("upFile", uploadBean.getFileName() + ":文件路径：" + uploadBean.getUpFile().getPath());
            if (uploadBean.getUpFile().getPath().equals(path)) {
                value = true;
                break;
            }
        }
        return value;
    }
}
