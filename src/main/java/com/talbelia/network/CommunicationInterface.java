/*
 * Runs a three-stage exchange with a packing server, with the files moved through object storage.
 * packInit posts the first request and stores the token, config map, storage credentials,
 * provider, region and bucket in static fields. packFile then uploads the input to Aliyun OSS or
 * AWS S3, whichever provider was stored, and posts the second request naming the uploaded object.
 * It then polls the third request until the server reports a final state, and downloads the result
 * beside the input with a ".packed" extension. All state lives in unsynchronized static fields, so
 * packInit must succeed before packFile and one init serves every later call in the process.
 */
package com.talbelia.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.ServiceException;
import com.aliyun.oss.model.GetObjectRequest;
import com.talbelia.swputil.SWPConfigParser;
import com.talbelia.util.FileOperateUtil;
import com.talbelia.util.Logger;
import com.talbelia.util.Map2Json;
import com.talbelia.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

@SuppressWarnings("deprecation")
public class CommunicationInterface
{
    /**
     * Sent as the token argument of the second and third requests; stays null until an init
     * response passes validation.
     */
    private static String mToken = null;
    private static String mGameID = null;
    /**
     * Filled from the decoded configjson of the init response; getConfigMap hands out this same
     * map, null before a successful init.
     */
    private static Map<String,Object> mConfigMap = null;
    /**
     * Cached on the first getServerHost call that yields a non-null value.
     */
    private static String mHttpHost = null;
    /**
     * Written by packRequest on every attempt, even failing ones; packFile derives the output path
     * from it.
     */
    private static String mUploadFilePath = null;

    // 上传参数
    private static String mAccessKeyId;
    /**
     * Starts with the init credentials; for Aliyun, a finished status response may replace any of
     * the three.
     */
    private static String mSecurityToken;
    private static String mAccessKeySecret;
    /**
     * Key the upload writes to; packFile also sends it to the server as the filePath of the second
     * request.
     */
    private static String mUploadObjectKey;

    // 下载参数
    private static String mDownloadObjectKey;
    /**
     * Used only for AWS S3: an HTTPS URL fetched by a plain GET with no storage credentials
     * attached.
     */
    private static String mDownloadUrl;
    /**
     * ISO-8601 instant read with Instant.parse; when blank, the download skips the expiry check.
     */
    private static String mDownloadExpiresAt;

    /**
     * The only two provider values accepted; applyPackInitResult rejects any other value.
     */
    private static final String OSS_PROVIDER_ALIYUN = "aliyun";
    private static final String OSS_PROVIDER_AWS_S3 = "aws_s3";
    /**
     * Holds aliyun until a successful init overwrites it, so upload and download calls made before
     * init take the Aliyun path.
     */
    private static String mOssProvider = OSS_PROVIDER_ALIYUN;
    /**
     * Required only for S3, where it selects the client region.
     */
    private static String mOssRegion;
    /**
     * Optional expiry of the temporary credentials; checked only before an S3 upload.
     */
    private static String mOssExpiration;

    // 端点
    private static String endpoint;
    // 服务器最多持续查询状态的时间 20分钟
    private static final long maxQueryWaitMinute = 20;
    // 存储桶名称
    private static String mBucketname;

    /**
     * Returns the live shared map rather than a copy.
     */
    static public Map<String,Object> getConfigMap() {
        return mConfigMap;
    }

    /**
     * Builds a new SWPConfigParser only while the cache is null, so a null host makes the next
     * call build the parser again.
     */
    public static String getServerHost() {
        if(mHttpHost==null) {
            SWPConfigParser configParser = new SWPConfigParser();
            mHttpHost = configParser.getServerHost();
        }
        return mHttpHost;
    }

    /**
     * Makes up to three attempts and returns the result of the last one. An interrupt during the
     * wait is printed and swallowed, and the loop carries on.
     */
    public static boolean packInitWithServerMode(String gameKey,String strPackageName,
        String strAppName,String strAppVersionName,int serverMode) {
        Logger.LogInfo("pack init start.....");
        boolean bRet = false;
        int nTime = 0;
        while(nTime < 3) {
            if(nTime > 0) {
                Logger.LogError("pack init failed,retry "+nTime+"times");
                try {
                    // Backoff grows with the attempt index: 2000 ms before the second attempt and
                    // 4000 ms before the third, at most 6 seconds in all.
                    Thread.sleep(2000*nTime);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            bRet = packInitUnit(gameKey,strPackageName,strAppName,strAppVersionName,serverMode);
            if(bRet) {
                break;
            }
            nTime++;
        }
        Logger.LogInfo("pack init end!");
        return bRet;
    }

    /**
     * Same retry loop as packInitWithServerMode, always sending serverMode 0.
     */
    public static boolean packInit(String gameKey,String strPackageName,
            String strAppName,String strAppVersionName) {
        Logger.LogInfo("pack init start.....");
        boolean bRet = false;
        int nTime = 0;
        while(nTime < 3) {
            if(nTime > 0) {
                Logger.LogError("pack init failed,retry "+nTime+"times");
                try {
                    Thread.sleep(2000*nTime);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            bRet = packInitUnit(gameKey,strPackageName,strAppName,strAppVersionName,0);
            if(bRet) {
                break;
            }
            nTime++;
        }
        Logger.LogInfo("pack init end!");
        return bRet;
    }

    /**
     * Builds the request envelope, posts it, and hands the result object to applyPackInitResult
     * when succ_flag is 200. A null response, any other flag or an exception gives false, and in
     * those cases no static field is changed.
     */
    public static boolean packInitUnit(String gameKey,String strPackageName,
            String strAppName,String strAppVersionName,int serverMode) {
        boolean bRet = false;
        String packURL = getServerHost() + "/communication/winFirstRequest";
        try {
            JSONObject root = new JSONObject();
            root.put("protocolVer", "1.0");
            root.put("extern", "");
            root.put("toolType", "jar");
            // The timestamp is sent as a decimal string of epoch milliseconds, not as a number.
            root.put("timeStamp", ""+System.currentTimeMillis());

            JSONObject object = new JSONObject();
            object.put("gameKey", gameKey);
            object.put("packageName", strPackageName);
            object.put("gameName", strAppName);
            object.put("gameVersion", strAppVersionName);
            object.put("mac", Util.getMacAddress());
            object.put("os", Util.getOSName());
            object.put("clientVer", "2.1.1");
            object.put("javaVer", System.getProperty("java.version")+"_"+"2.1.1");
            object.put("serverMode", serverMode);

            root.put("body", object);
            String jsonStr = root.toString();

            // No token exists yet at this stage, so null is passed; the later requests pass
            // mToken.
            String strReponse = NetworkUtil.httpPackPost(packURL, jsonStr,"packInit",null);
            if (strReponse != null) {
                JSONObject json = JSON.parseObject(strReponse);
                // getIntValue yields 0 when succ_flag is absent, so such a response goes to the
                // failure branch.
                int return_code = json.getIntValue("succ_flag");

                if (return_code == 200) {
                    bRet = applyPackInitResult(json.getJSONObject("result"));
                }else {
                    Logger.LogError("pack init failed! error msg:" + json.getString("msg"));
                }

                if (return_code == 300) {
                    Logger.LogError("pack init failed!");
                }
            }
        }catch (JSONException e) {
            Logger.LogError("pack init failed! invalid response JSON");
        }catch (Exception e) {
            Logger.LogError(e.getMessage());
            StackTraceElement[] error = e.getStackTrace();
            for(StackTraceElement stackTraceElement : error) {
                Logger.LogError(stackTraceElement.toString());
            }
        }

        return bRet;
    }

    /**
     * Checks every required field before writing any static field, so a rejected response leaves
     * the state of an earlier init intact. The checks run in order: token and configjson, the four
     * credential fields, the provider, the bucket, the region for S3, and then the decoded config.
     */
    private static boolean applyPackInitResult(JSONObject result) {
        if (result == null) {
            Logger.LogError("pack init failed! missing result");
            return false;
        }

        String token = result.getString("token");
        String encodedConfig = result.getString("configjson");
        if (isEmpty(token) || isEmpty(encodedConfig)) {
            Logger.LogError("pack init failed! missing token or configjson");
            return false;
        }

        String accessKeyId = result.getString("AccessKeyId");
        String accessKeySecret = result.getString("AccessKeySecret");
        String securityToken = result.getString("SecurityToken");
        String uploadObjectKey = result.getString("ossobjectkey");
        if (isEmpty(accessKeyId) || isEmpty(accessKeySecret) || isEmpty(securityToken) || isEmpty(uploadObjectKey)) {
            Logger.LogError("oss token error! missing credentials or object key");
            return false;
        }

        String provider = result.getString("ossprovider");
        // A missing provider is treated as aliyun rather than rejected.
        if (isEmpty(provider)) {
            provider = OSS_PROVIDER_ALIYUN;
        }
        boolean awsS3 = OSS_PROVIDER_AWS_S3.equals(provider);
        if (!awsS3 && !OSS_PROVIDER_ALIYUN.equals(provider)) {
            Logger.LogError("pack init failed! unsupported ossprovider");
            return false;
        }

        String region = result.getString("ossregion");
        String bucketName = result.getString("ossbucketname");
        if (isEmpty(bucketName)) {
            Logger.LogError("pack init failed! missing ossbucketname");
            return false;
        }
        // Only S3 needs a region; the Aliyun client is addressed through the endpoint instead.
        if (awsS3 && isEmpty(region)) {
            Logger.LogError("pack init failed! requires ossregion");
            return false;
        }

        // configjson carries base64 of UTF-8 JSON text. Text that does not parse throws
        // JSONException, which packInitUnit catches; a null parse result is rejected here.
        String config = new String(Base64.decodeBase64(encodedConfig), StandardCharsets.UTF_8);
        JSONObject configJson = JSON.parseObject(config);
        if (configJson == null) {
            Logger.LogError("pack init failed! invalid configjson");
            return false;
        }

        String serverEndpoint = result.getString("ossendpoint");
        if (!awsS3) {
            if (isEmpty(serverEndpoint)) {
                serverEndpoint = "http://oss-cn-hangzhou.aliyuncs.com";
            } else if (!serverEndpoint.contains("://")) {
                serverEndpoint = "http://" + serverEndpoint;
            }
        }

        // All fields are assigned together only after validation has passed. gameid is stored
        // without any check, so it may be null.
        mConfigMap = Util.jsonToMap(configJson);
        mToken = token;
        mGameID = result.getString("gameid");
        mAccessKeyId = accessKeyId;
        mAccessKeySecret = accessKeySecret;
        mSecurityToken = securityToken;
        mUploadObjectKey = uploadObjectKey;
        mOssProvider = provider;
        mOssRegion = region;
        mOssExpiration = result.getString("Expiration");
        endpoint = serverEndpoint;
        mBucketname = bucketName;
        Logger.LogInfo("pack init success!");
        return true;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Computes the MD5 and size of the local file on each attempt and sends them with the object
     * key and the base64-encoded config map. Only succ_flag 200 gives true; a null response,
     * another flag or an exception gives false.
     */
    public static boolean  packRequestUnit(String ossFilePath,String uploadFilePath,Map<String,Object> configMap ) {
        boolean bRet = false;
        String packURL = getServerHost() + "/communication/winSecondRequest";
        String file_md5 = FileOperateUtil.getFileMD5(uploadFilePath);
        long file_size = FileOperateUtil.getFileSize(uploadFilePath);

        try {
            JSONObject root = new JSONObject();
            root.put("protocolVer", "1.0");
            root.put("extern", "");
            root.put("toolType", "jar");
            root.put("timeStamp", ""+System.currentTimeMillis());

            JSONObject object = new JSONObject();
            object.put("fileSize", file_size);
            object.put("fileMd5", file_md5);
            object.put("filePath", ossFilePath);
            object.put("reserved", "");

            String strConfigMap = Map2Json.map2String(configMap);
            // Encoded as base64 of UTF-8 JSON text, the same form in which configjson arrives at
            // init.
            object.put("configJson", Base64.encodeBase64String(strConfigMap.getBytes(StandardCharsets.UTF_8)));

            root.put("body", object);
            String jsonStr = root.toString();

            String strReponse = NetworkUtil.httpPackPost(packURL, jsonStr,"packRequest",mToken);
            if (strReponse != null) {
                JSONObject json = JSON.parseObject(strReponse);
                int return_code = json.getIntValue("succ_flag");
                if (return_code == 200) {
                    bRet = true;
                }

                // Only flag 300 logs the server message; other non-200 flags fail without a log.
                if (return_code == 300) {
                    String return_msg = json.getString("msg");
                    if (null==return_msg) {
                        return_msg = "";
                    }
                    Logger.LogError("pack request failed! The reason is: " + new String(return_msg.getBytes()));
                }
            }
        }catch (Exception e) {
            Logger.LogError(e.getMessage());
            StackTraceElement[] error = e.getStackTrace();
            for(StackTraceElement stackTraceElement : error) {
                Logger.LogError(stackTraceElement.toString());
            }
        }

        return bRet;
    }

    /**
     * Makes up to eight attempts, waiting 2000 ms times the attempt index between them. After
     * seven failures the waits add up to 2+4+6+8+10+12+14 = 56 seconds. Interrupts are printed and
     * ignored.
     */
    public static boolean  packRequest(String ossFilePath,String uploadFilePath,Map<String,Object> configMap ) {
        Logger.LogInfo("pack request start......");
        boolean bRet = false;
        int nTime = 0;
        while(nTime < 8) {
            if(nTime > 0) {
                Logger.LogError("pack request failed,retry "+nTime+" times");
                try {
                    Thread.sleep(2000*nTime);
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mUploadFilePath = uploadFilePath;
            bRet = packRequestUnit(ossFilePath,uploadFilePath,configMap);
            if(bRet) {
                break;
            }
            nTime++;
        }
        Logger.LogInfo("pack request end!");
        return bRet;
    }

    /**
     * Polls the third request every 5 seconds until the server reports a final status, returns
     * 300, twenty minutes pass, or the thread is interrupted. Unlike the other retry loops, an
     * interrupt here ends the wait and re-sets the thread's interrupt flag.
     */
    public static boolean queryPackStatus()
    {
        boolean awsS3 = OSS_PROVIDER_AWS_S3.equals(mOssProvider);
        // Clearing these first keeps a failed or timed-out query from leaving an earlier run's URL
        // or key for the download step.
        mDownloadObjectKey = null;
        mDownloadUrl = null;
        mDownloadExpiresAt = null;
        String packURL = getServerHost() + "/communication/winThirdRequest";
        long nStartTime = System.nanoTime();
        long lastLoggedMinutes = 0;
        Logger.LogInfo("query pack status start...");
        try {
            while(true) {
                JSONObject root = new JSONObject();
                root.put("protocolVer", "1.0");
                root.put("extern", "");
                root.put("toolType", "jar");
                root.put("timeStamp", ""+System.currentTimeMillis());

                String strReponse = NetworkUtil.httpPackPost(packURL, root.toString(),"queryStatus",mToken);
                // A null or empty response is treated as not ready, and polling goes on.
                if (strReponse != null&&!isEmpty(strReponse)) {
                    try {
                        JSONObject json = JSON.parseObject(strReponse);
                        int returnCode = json.getIntValue("succ_flag");
                        // Flag 300 stops polling at once rather than waiting for the timeout.
                        if (returnCode == 300) {
                            Logger.LogError("pack request failed! error: " + json.getString("msg"));
                            return false;
                        }

                        JSONObject result = json.getJSONObject("result");
                        if (returnCode == 200 && result != null) {
                            int status = result.getIntValue("status");
                            // && binds tighter than ||, so status 3 finishes for either provider,
                            // while status 200 finishes only when the provider is S3.
                            if (status == 3 || awsS3 && status == 200) {
                                if (!applyPackDownloadResult(result, awsS3)) {
                                    return false;
                                }
                                Logger.LogInfo("query pack status, pack success!");
                                return true;
                            }

                            // Status 4 ends polling with a failure. pCode 101 replaces the message
                            // with a fixed text, and a blank server message becomes "Unknown
                            // Error".
                            if (status == 4) {
                                Integer pCode = result.getInteger("pCode");
                                String message = json.getString("msg");
                                if (pCode != null && pCode.intValue() == 101) {
                                    message = "FeatureCode Not Match";
                                } else if (isEmpty(message)) {
                                    message = "Unknown Error";
                                }
                                Logger.LogError("pack failed! error info: " + message);
                                return false;
                            }
                        }
                    } catch (RuntimeException e) {
                        Logger.LogError("query pack status failed! invalid response JSON");
                    }
                }

                // Elapsed time is truncated to whole minutes, so 125 s counts as 2. The timeout
                // fires on the first poll after 20 full minutes.
                long lElapsedMinutes = TimeUnit.NANOSECONDS.toMinutes(System.nanoTime()-nStartTime);
                if (lElapsedMinutes >= maxQueryWaitMinute) {
                    Logger.LogError("query pack status time out!");
                    return false;
                }
                // lastLoggedMinutes keeps the wait message to once per new whole minute instead of
                // once per 5-second poll.
                if (lElapsedMinutes > lastLoggedMinutes) {
                    lastLoggedMinutes = lElapsedMinutes;
                    Logger.LogInfo("query pack status...wait "+ lElapsedMinutes +" minutes...");
                }
                Thread.sleep(5000);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            Logger.LogError("query pack status interrupted!");
            return false;
        } finally {
            Logger.LogInfo("query pack status end");
        }
    }

    /**
     * For S3, stores the download URL and its expiry, and only the URL is required. For Aliyun,
     * stores the object key and replaces only those credentials whose keys the result contains.
     * Returns false when the required field is empty.
     */
    private static boolean applyPackDownloadResult(JSONObject result, boolean awsS3) {
        if (awsS3) {
            mDownloadUrl = result.getString("downloadUrl");
            mDownloadExpiresAt = result.getString("downloadExpiresAt");
            if (isEmpty(mDownloadUrl)) {
                Logger.LogError("AWS S3 download failed! missing downloadUrl");
                return false;
            }
            return true;
        }

        mDownloadObjectKey = result.getString("fileURL");
        if (isEmpty(mDownloadObjectKey)) {
            Logger.LogError("DownloadObjectKey is empty, error!");
            return false;
        }

        // containsKey tests presence, not value, so a key sent with a null value overwrites the
        // stored credential with null.
        if (result.containsKey("AccessKeyId")) {
            mAccessKeyId = result.getString("AccessKeyId");
        }
        if (result.containsKey("AccessKeySecret")) {
            mAccessKeySecret = result.getString("AccessKeySecret");
        }
        if (result.containsKey("SecurityToken")) {
            mSecurityToken = result.getString("SecurityToken");
        }
        return true;
    }

    /**
     * Makes a single upload with no retry. The file must exist and the credentials must not have
     * expired. A new client is built on every call and closed by try-with-resources.
     */
    private static boolean s3UploadFile(String uploadFilePath) {
        File uploadFile = new File(uploadFilePath);
        if (!uploadFile.isFile()) {
            Logger.LogError("upload failed! input file does not exist");
            return false;
        }

        try {
            // Credentials count as expired when the current time is not strictly before the
            // expiry. Unparseable text throws DateTimeParseException, which is caught below.
            if (!isEmpty(mOssExpiration) && !Instant.parse(mOssExpiration).isAfter(Instant.now())) {
                Logger.LogError("upload failed! temporary credentials expired");
                return false;
            }

            S3ClientBuilder builder = S3Client.builder()
                    .region(Region.of(mOssRegion))
                    .credentialsProvider(StaticCredentialsProvider.create(AwsSessionCredentials.create(
                            mAccessKeyId,
                            mAccessKeySecret,
                            mSecurityToken)))
                    .httpClientBuilder(UrlConnectionHttpClient.builder());
            if (!isEmpty(endpoint)) {
                builder.endpointOverride(URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint));
            }
            try (S3Client client = builder.build()) {
                client.putObject(PutObjectRequest.builder()
                        .bucket(mBucketname)
                        .key(mUploadObjectKey)
                        .build(), RequestBody.fromFile(uploadFile));
            }
            Logger.LogInfo("upload pack file success!");
            return true;
        } catch (S3Exception exception) {
            // awsErrorDetails can be null, so an empty code is logged in its place.
            String errorCode = exception.awsErrorDetails() == null ? "" : exception.awsErrorDetails().errorCode();
            Logger.LogError("upload failed! status:" + exception.statusCode() + ", code:" + errorCode
                    + ", request id:" + exception.requestId());
        } catch (DateTimeParseException exception) {
            Logger.LogError("upload failed! invalid credential expiration");
        } catch (SdkClientException | IllegalArgumentException | UncheckedIOException exception) {
            Logger.LogError("upload failed! " + exception.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * Sends S3 to s3UploadFile. Aliyun makes up to ten attempts, 2 seconds apart, and returns
     * false without trying when any credential is null. Only null is checked, so empty strings
     * still reach the client.
     */
    public static boolean ossUploadFile(String uploadFilePath) {
        if (OSS_PROVIDER_AWS_S3.equals(mOssProvider)) {
            return s3UploadFile(uploadFilePath);
        }

        boolean bRet = false;
        int tryTimes = 0;
        if(mAccessKeyId != null && mAccessKeySecret != null && mSecurityToken != null) {
            // STS临时授权token。
            OSS ossClient = new OSSClientBuilder().build(endpoint, mAccessKeyId, mAccessKeySecret, mSecurityToken);
            // 创建PutObjectRequest对象。
            com.aliyun.oss.model.PutObjectRequest putObjectRequest = new com.aliyun.oss.model.PutObjectRequest(mBucketname, mUploadObjectKey, new File(uploadFilePath));
            while(true) {
                //使用OSS SDK上传文件
                try {
                    ossClient.putObject(putObjectRequest);
                    bRet = true;
                    break;
                } catch (ClientException ce) {
                    Logger.LogError("network error!");
                } catch (ServiceException e) {
                    Logger.LogError("RequestId:" + e.getRequestId());
                    Logger.LogError("ErrorCode:" + e.getErrorCode());
                    Logger.LogError("HostId:" + e.getHostId());
                    Logger.LogError("ErrorMessage:" + e.getErrorMessage());
                }
                // After the tenth failure the loop stops without sleeping, so there are nine
                // waits, 18 seconds in all. The client is shut down on both outcomes.
                tryTimes++;
                if(tryTimes < 10) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.LogInfo("try upload pack file "+(tryTimes+1)+"times!");
                    break;
                }
            }
            // 关闭OSSClient。
            ossClient.shutdown();
            if(bRet == true) {
                Logger.LogInfo("upload pack file success!");
            }
            else{
                Logger.LogError("upload pack file error!");
            }
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Fetches the stored URL with one HTTPS GET, no retry and no redirect following, and streams
     * the body into a temp file in the target's directory. Only a size-checked copy is moved onto
     * the target. The finally block always disconnects and removes any leftover temp file.
     */
    private static boolean s3DownloadFile(String downloadFilePath) {
        if (isEmpty(mDownloadUrl)) {
            Logger.LogError("AWS S3 download failed! missing downloadUrl");
            return false;
        }

        HttpURLConnection connection = null;
        Path tempFile = null;
        try {
            if (!isEmpty(mDownloadExpiresAt) && !Instant.parse(mDownloadExpiresAt).isAfter(Instant.now())) {
                Logger.LogError("AWS S3 download failed! download URL expired");
                return false;
            }

            URL url = new URL(mDownloadUrl);
            // Any scheme other than https, or a URL with no host, is refused before a connection
            // is opened.
            if (!"https".equalsIgnoreCase(url.getProtocol()) || isEmpty(url.getHost())) {
                Logger.LogError("AWS S3 download failed! invalid HTTPS downloadUrl");
                return false;
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // With redirects off, a 3xx reply fails the HTTP_OK check below instead of being
            // followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.LogError("AWS S3 download failed! HTTP " + status);
                return false;
            }

            Path packedFile = new File(downloadFilePath).toPath().toAbsolutePath();
            // The temp file sits in the same directory as the target, so the later move stays
            // within one directory.
            tempFile = Files.createTempFile(packedFile.getParent(), "s3-download-", ".part");
            // The value is -1 when the server sends no Content-Length; then only the non-zero
            // check applies.
            long expectedSize = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                long written = Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
                // Example: a Content-Length of 1000 with 998 bytes written is rejected, and with
                // no length header any non-zero count is accepted.
                if (written == 0 || (expectedSize >= 0 && written != expectedSize)) {
                    Logger.LogError("AWS S3 download failed! incomplete result file");
                    return false;
                }
            }

            // The move happens only after the size check, so this method never leaves a partly
            // written file at the target path.
            Files.move(tempFile, packedFile, StandardCopyOption.REPLACE_EXISTING);
            Logger.LogInfo("download packed file success!");
            return true;
        } catch (DateTimeParseException exception) {
            Logger.LogError("AWS S3 download failed! invalid downloadExpiresAt");
            return false;
        } catch (IOException | IllegalArgumentException exception) {
            Logger.LogError("AWS S3 download failed! " + exception.getClass().getSimpleName());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful move the temp path no longer exists, and deleteIfExists does
            // nothing; on failure it removes the partial download.
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException cleanupException) {
                    Logger.LogError("AWS S3 download failed to remove temporary file");
                }
            }
        }
    }

    /**
     * Sends S3 to s3DownloadFile. Aliyun makes up to ten attempts, 2 seconds apart, using the
     * object key and any credentials refreshed by queryPackStatus.
     */
    public static boolean ossDownloadFile(String downloadFilePath) {
        if (OSS_PROVIDER_AWS_S3.equals(mOssProvider)) {
            return s3DownloadFile(downloadFilePath);
        }

        boolean bRet = false;
        Logger.LogInfo("packed file download start......");
        int tryTimes = 0;
        OSS ossClient = new OSSClientBuilder().build(endpoint, mAccessKeyId, mAccessKeySecret, mSecurityToken);
        // 创建GetObjectRequest对象。
        GetObjectRequest getObjectRequest = new GetObjectRequest(mBucketname, mDownloadObjectKey);
        while(true) {
            // 使用OSS SDK下载文件
            try {
                // The SDK writes the object straight to the target path.
                ossClient.getObject(getObjectRequest, new File(downloadFilePath));
                bRet = true;
                break;
            } catch (ClientException ce) {
                Logger.LogError("network error!");
            } catch (ServiceException e) {
                Logger.LogError("RequestId:" + e.getRequestId());
                Logger.LogError("ErrorCode:" + e.getErrorCode());
                Logger.LogError("HostId:" + e.getHostId());
                Logger.LogError("ErrorMessage:" + e.getErrorMessage());
            }
            // The same count as in the upload: nine 2-second waits at most, and no wait after the
            // tenth failure.
            tryTimes++;
            if(tryTimes < 10) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.LogInfo("try download packed file "+(tryTimes+1)+"times!");
                break;
            }
        }
        // 关闭OSSClient。
        ossClient.shutdown();
        if(bRet == true) {
            Logger.LogInfo("download packed file success!");
        }
        else{
            Logger.LogError("download packed file error!");
        }
        return bRet;
    }

    /**
     * Chains upload, pack request, status polling and download, returning null as soon as any
     * stage fails. packInit must have succeeded first, because every stage reads the state it
     * stored. The output is the result of getFilePathWithoutExt plus ".packed", for example
     * out/game.packed when that result is out/game.
     */
    public static String packFile(String uploadFilePath, Map<String,Object> configMap) {
        if(ossUploadFile(uploadFilePath)) {
            // The upload key is passed as the OSS path, so the server is told where the object was
            // stored.
            if(packRequest(mUploadObjectKey, uploadFilePath,configMap)) {
                if (queryPackStatus()) {
                    String packedFilePath = FileOperateUtil.getFilePathWithoutExt(mUploadFilePath)+".packed";
                    if(ossDownloadFile(packedFilePath)) {
                        return packedFilePath;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }else {
                return null;
            }
        } else {
            return null;
        }
    }
}
