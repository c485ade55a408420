/*
 * Runs one-to-one voice and video calls for a signed-in account by pairing a backend call-session
 * API, reached through ApiClient, with the TUICallEngine SDK and a full-screen dialog or a mini
 * window. acquire keeps one shared instance in a static field, and a one-second pulse on the
 * main-looper handler drives SDK login, presence reports, heartbeats and the 65-second no-answer
 * limit. An outgoing call runs start, then permissions, then prepare to create the server session,
 * then dialWhenReady to place the SDK call. An incoming SDK call rings only after the server
 * confirms its session. Counters such as generation, mediaEpoch, dialAttempt and cleanupEpoch let
 * late callbacks see that they are stale, and finish, finishLocal and dispose reset the call
 * state.
 */
package com.belralix.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.cloud.tuikit.engine.call.TUICallDefine;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.call.TUICallObserver;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.cloud.tuikit.engine.common.TUIVideoView;
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine;
import com.tencent.cloud.tuikit.engine.room.TUIRoomEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * SDK observer and SDK operation callbacks are re-posted to the main-looper handler through main
 * or handler.post before they touch any field.
 */
final class ChatCall {
   static final int PERMISSION_REQUEST=4120;
   /**
    * The shared instance that acquire returns; dispose clears it only while it still points at the
    * instance being disposed.
    */
   private static ChatCall active;
   private final int owner;
   private final Context app;
   /**
    * Snapshots taken at construction; authenticated compares them with the current ApiClient
    * values, so after a logout or a server switch, live() turns false and later callbacks do
    * nothing.
    */
   private final String token, base;
   /**
    * A random UUID kept in the "spx_call" preferences and sent with every presence, prepare,
    * session and update request, so the backend can tell this device apart from the account's
    * other devices.
    */
   private final String device;
   private Activity host;
   private final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * recordsChanged tells the host that call records changed; afterReady runs once a
    * presence(true) report succeeds; pendingPermission waits for the permission result;
    * permissionReady holds a granted action until the Activity returns to the foreground.
    */
   private Runnable recordsChanged, afterReady, pendingPermission, permissionReady;
   private TUICallEngine engine;
   private CallMiniWindow miniWindow;
   private JSONObject session;
   private String sdkId="", peer="";
   /**
    * ready means the SDK is logged in as "spx_"+owner; serverSession means session came from the
    * backend rather than a local placeholder; closingSdk blocks new SDK work while a hangup or
    * reject is in flight; destroyPending and engineRetiring hold back engine destruction until
    * init and cleanup callbacks return.
    */
   private boolean outgoing, connected, ready, initializing, pulsePending, muted, speaker, foreground, minimized, camera=true, front=true, swapped, accepting, closingSdk, serverSession, serviceRequested, micOpened, micOpening, cameraOpened, cameraOpening, dialing, sdkMediaReady, refreshingCredentials, heartbeatDelayed, destroyPending, disposing, disposed, initInFlight;
   private String networkHint="", serviceError="";
   private Boolean routedSpeaker;
   /**
    * All values are SystemClock.elapsedRealtime milliseconds except credentialsExpire, which
    * stores the server's expires_at. Setting retryAt to Long.MAX_VALUE stops initialize for good.
    */
   private long startedAt, connectedAt, lastHeartbeat, lastPresence, retryAt, credentialsDeadline, credentialsExpire, networkHintAt, lastPulseAt, nextDialAt;
   /**
    * generation rises on each initialize and on dispose, and callbacks that captured an older
    * value do nothing. cleanupEpoch pairs a closeSdk callback with its timeout, mediaEpoch voids
    * pending mic and camera opens, and dialAttempt voids callbacks from superseded engine.call
    * attempts.
    */
   private int generation, cleanupEpoch, mediaEpoch, sdkRoomId, dialAttempt, credentialRecoveries;
   /**
    * SDK call ids from abandoned dials; matches refuses them, so late end events from an old
    * attempt cannot finish the current session.
    */
   private final Set<String> retiredCalls = new HashSet<>();
   /**
    * Static because TUICallEngine.destroyInstance is static and takes no instance; while it is
    * true, initialize starts nothing on any instance, so no new login runs against an engine that
    * is being torn down.
    */
   private static boolean engineRetiring;

   private Dialog dialog;
   private FrameLayout screen, videoLayer;
   private LinearLayout controls;
   private TextView status;
   private MediaPlayer waitingSound;
   private ToneGenerator connectedTone;
   private TUIVideoView localVideo, remoteVideo;
   /**
    * Receives a user-facing label built by CallFailure.label.
    */
   private interface Failure{void accept(String reason);}

   /**
    * Reposts itself every second. It stops when the instance is no longer live, or when it is
    * backgrounded with no service-backed session; foreground(true) and serviceReady post it again.
    */
   private final Runnable pulse = new Runnable(){@Override public void run(){
      if (!live()){if(!disposed)dispose();return;}
      if(!foreground&&(session==null||!serviceRequested))return;
      long monotonic=SystemClock.elapsedRealtime();
      // Only while idle: once the 45-minute credentialsDeadline passes, or the SDK user no longer
      // matches, presence is withdrawn and the next line logs in again with fresh credentials.
      // During a call the current login is left in place.
      if(ready&&session==null&&(credentialsDeadline<monotonic||!sdkAuthenticated())){ready=false;presence(false);diagnostic("auth:recheck",0);}
      if(!ready)initialize();
      // The presence report is refreshed every 15 seconds while the Activity is in the foreground.
      if(ready&&foreground&&monotonic-lastPresence>15000)presence(true);
      if(session!=null){
         lastPulseAt=monotonic;
         if(status!=null&&connected)status.setText(callStatus());
         if(miniWindow!=null)miniWindow.update(session.optString("peer_name","好友"),callStatus());
         // An unanswered call ends 65 seconds after startedAt. Otherwise heartbeats run every 2
         // seconds while an outgoing call waits to be dialed, so peer_ready is seen quickly, and
         // every 8 seconds otherwise. For example, an outgoing call that is not yet dialing with
         // lastHeartbeat 2.5 s ago sends a heartbeat now.
         if(!connected&&monotonic-startedAt>65000)finish("timeout","无人接听");
         else if(serverSession&&!pulsePending&&monotonic-lastHeartbeat>(outgoing&&!connected&&!dialing?2000:8000))heartbeat();
      }
      handler.postDelayed(this,1000);
   }};

   /**
    * Every callback hops to the main looper through main(), which drops it once the instance is no
    * longer live.
    */
   private final TUICallObserver observer = new TUICallObserver(){
      @Override public void onCallReceived(String id,String caller,List<String> users,TUICallDefine.MediaType type,TUICallDefine.CallObserverExtraInfo extra){
         main(()->incoming(id,caller,type,extra));
      }
      @Override public void onCallBegin(String id,TUICallDefine.MediaType type,TUICallDefine.CallObserverExtraInfo extra){
         main(()->{
            // matches binds the SDK call id to this session, and the connected check makes a
            // repeated begin event a no-op.
            if(!matches(id,type,extra)||connected)return;
            // Stops the ring, plays the connect beep and reports "connected" to the server. show()
            // then rebuilds the controls for the connected layout, and media() opens the camera
            // and remote view that now have views to render into.
            connected=true;accepting=false;connectedAt=SystemClock.elapsedRealtime();stopRing();playConnectedTone();update(session.optString("session_id"),"connected",0);show();media();
         });
      }
      @Override public void onCallEnd(String id,TUICallDefine.MediaType type,TUICallDefine.CallEndReason reason,String user,long seconds,TUICallDefine.CallObserverExtraInfo extra){
         main(()->sdkEnded(id,type,reason,extra));
      }
      @Override public void onCallNotConnected(String id,TUICallDefine.MediaType type,TUICallDefine.CallEndReason reason,String user,TUICallDefine.CallObserverExtraInfo extra){
         main(()->sdkEnded(id,type,reason,extra));
      }
      @Override public void onUserVideoAvailable(String user,boolean available){
         main(()->{
            // Only the peer's video is shown, and only after show or showMini has created
            // remoteVideo.
            if(session==null||!user.equals(peer)||remoteVideo==null)return;
            remoteVideo.setVisibility(available?View.VISIBLE:View.INVISIBLE);
            if(available)engine.startRemoteView(user,remoteVideo,null);
         });
      }
      @Override public void onError(int code,String message){
         main(()->{
            diagnostic("observer:"+CallFailure.category(code,message),code);
            // Errors that arrive while a hangup or a credential refresh is running are expected
            // and ignored.
            if(closingSdk||refreshingCredentials)return;
            // An expired or uninitialized login triggers a credential refresh; any other error
            // ends the active call with a label.
            if(isExpired(code,message)||CallFailure.uninitialized(code,message))refreshCredentials();
            else if(session!=null)finish("failed",CallFailure.label(code,message));
         });
      }
      // Another device took the login: the call ends, and retryAt set to Long.MAX_VALUE keeps
      // initialize from logging in again in this instance.
      @Override public void onKickedOffline(){main(()->{if(session!=null)finish("failed","该账号已在其他设备登录");ready=false;retryAt=Long.MAX_VALUE;presence(false);});}
      @Override public void onUserSigExpired(){main(ChatCall.this::refreshCredentials);}
      @Override public void onUserNetworkQualityChanged(List<TUICommonDefine.NetworkQualityInfo> quality){
         main(()->{
            if(session==null||!connected||quality==null)return;String hint="";
            for(TUICommonDefine.NetworkQualityInfo item:quality){
               // Only this account's SDK id and the peer count; other entries are skipped.
               if(item==null||item.quality==null||(!("spx_"+owner).equals(item.userId)&&!peer.equals(item.userId)))continue;
               // DOWN wins at once and ends the loop. BAD or VERY_BAD sets the unstable hint but
               // keeps scanning in case a later entry is DOWN. If no entry qualifies, the hint is
               // cleared.
               if(item.quality==TUICommonDefine.NetworkQuality.DOWN){hint="网络中断，正在尝试恢复…";break;}
               if(item.quality==TUICommonDefine.NetworkQuality.BAD||item.quality==TUICommonDefine.NetworkQuality.VERY_BAD)hint="网络不稳定，请稍候…";
            }
            // callStatus shows this hint for 12 seconds after networkHintAt.
            networkHint=hint;networkHintAt=SystemClock.elapsedRealtime();
            if(status!=null)status.setText(callStatus());
         });
      }
   };

   /**
    * Captures the login snapshot and loads or creates the per-install device id.
    */
   ChatCall(Activity host,int owner,Runnable records){
      this.host=host;app=host.getApplicationContext();this.owner=owner;recordsChanged=records;
      token=ApiClient.token(host);base=ApiClient.baseUrl(host);
      SharedPreferences pref=host.getSharedPreferences("spx_call",Activity.MODE_PRIVATE);
      String id=pref.getString("device_id","");
      // First run only: a new UUID is stored with apply(), so the write completes in the
      // background.
      if(id.isEmpty()){id=UUID.randomUUID().toString();pref.edit().putString("device_id",id).apply();}
      device=id;
   }

   static ChatCall active(){return active;}
   boolean hasSession(){return session!=null;}
   /**
    * Disposes the current instance when it is disposed, logged out or owned by another account,
    * and creates a new one when none is left. When the Activity changes, the old Activity's views
    * are released so show rebuilds them under the new host.
    */
   static ChatCall acquire(Activity host,int owner,Runnable changed){
      if(active!=null&&!active.belongsTo(owner)){active.dispose();active=null;}
      if(active==null)active=new ChatCall(host,owner,changed);
      if(active.host!=null&&active.host!=host)active.releaseViews();
      active.host=host;active.recordsChanged=changed;
      return active;
   }
   boolean matchesSession(String id){return id!=null&&same(id);}
   /**
    * Called once the background service runs; if the session ended in the meantime the service is
    * stopped, otherwise the pulse restarts so it keeps running in the background.
    */
   void serviceReady(){if(session==null){CallService.stop(this);return;}handler.removeCallbacks(pulse);handler.post(pulse);}
   void serviceFailed(){serviceRequested=false;if(session!=null)finish("failed","系统停止了后台通话，请重新拨打");}
   /**
    * The end state depends on the call: connected gives "ended", an unanswered outgoing call gives
    * "canceled", and an unanswered incoming call gives "rejected". The same choice recurs wherever
    * the user hangs up.
    */
   void hangupFromNotification(){if(session!=null)finish(connected?"ended":outgoing?"canceled":"rejected","通话已结束");}
   void openFromNotification(String id){if(matchesSession(id)){minimized=false;restore();}}
   private void changed(){if(host!=null&&foreground&&recordsChanged!=null)recordsChanged.run();}
   /**
    * Needs a non-null session; it returns true at once if a service was already requested, and it
    * starts one only while in the foreground with a host.
    */
   private boolean ensureService(){
      if(serviceRequested)return true;
      if(!foreground||host==null)return false;
      try{
         serviceRequested=true;
         CallService.start(app,this,session.optString("session_id"));
         // Watchdog: if CallService.owns still reports false after 4.5 seconds for this same
         // session, serviceFailed ends the call.
         String id=session.optString("session_id");handler.postDelayed(()->{if(serviceRequested&&same(id)&&!CallService.owns(this))serviceFailed();},4500);
         return true;
      }catch(RuntimeException e){
         serviceRequested=false;
         finish("failed","无法启动后台通话服务，请检查麦克风权限");
         return false;
      }
   }
   /**
    * Drops UI references and the remote view but keeps session, so show() can rebuild the screen
    * later.
    */
   private void releaseViews(){
      if(miniWindow!=null){miniWindow.dismiss();miniWindow=null;}
      if(dialog!=null){dialog.dismiss();dialog=null;}
      if(host!=null)host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      if(engine!=null&&!peer.isEmpty())engine.stopRemoteView(peer);
      localVideo=remoteVideo=null;screen=null;controls=null;status=null;videoLayer=null;
   }
   /**
    * Called when an Activity goes away; a call owned by another Activity is not touched.
    */
   void detach(Activity removed){
      if(host!=removed)return;
      // A call kept alive by the service outlives the Activity; only its views are released.
      if(session!=null&&serviceRequested){foreground(false);releaseViews();host=null;recordsChanged=null;}
      else dispose();
   }
   /**
    * Used by acquire to decide whether this instance can be reused for the account.
    */
   boolean belongsTo(int account){return !disposed&&account==owner&&authenticated();}
   boolean hasPendingPermission(){return pendingPermission!=null;}
   private boolean authenticated(){return token.equals(ApiClient.token(app))&&base.equals(ApiClient.baseUrl(app));}
   private boolean live(){return !disposed&&authenticated();}
   private boolean same(String id){return live()&&session!=null&&id.equals(session.optString("session_id"));}
   /**
    * Posts to the main looper and checks live() at run time, not at post time.
    */
   private void main(Runnable task){handler.post(()->{if(live())task.run();});}
   private void toast(String message){if(!live()||!foreground||host==null||host.isFinishing())return;AppNotice.show(host,message);}
   /**
    * Takes alternating key and value arguments; a trailing key without a value or a non-String key
    * throws inside the try and is swallowed, leaving the pairs built so far.
    */
   private static JSONObject json(Object...items){
      JSONObject value=new JSONObject();try{for(int i=0;i<items.length;i+=2)value.put((String)items[i],items[i+1]);}catch(Exception ignored){}return value;
   }
   /**
    * Captures generation when it is built, so the result of an operation started before a re-login
    * or dispose is ignored.
    */
   private TUICommonDefine.Callback sdkCallback(Runnable success,Failure failure){
      int epoch=generation;
      return new TUICommonDefine.Callback(){
         @Override public void onSuccess(){main(()->{if(epoch==generation)success.run();});}
         @Override public void onError(int code,String message){main(()->{if(epoch!=generation)return;diagnostic("operation:"+CallFailure.category(code,message),code);failure.accept(CallFailure.label(code,message));});}
      };
   }

   void foreground(boolean value){
      if(!live())return;foreground=value;handler.removeCallbacks(pulse);
      // On resume: an idle login past its deadline is forced to renew, presence is reported, the
      // pulse restarts, an active call is shown again with its media, and a permission action
      // granted while backgrounded runs now.
      if(value){if(session==null&&credentialsDeadline<SystemClock.elapsedRealtime())ready=false;initialize();if(ready)presence(true);handler.post(pulse);if(session!=null){show();media();}Runnable action=permissionReady;permissionReady=null;if(action!=null)action.run();}
      else{
         afterReady=null;presence(false);
         // The camera closes in the background; clearing both flags lets media() reopen it on
         // return.
         if(engine!=null&&video()){engine.closeCamera();cameraOpened=cameraOpening=false;}
         // The pulse keeps running only when the service holds the call.
         if(session!=null&&serviceRequested)handler.post(pulse);
      }
   }
   /**
    * When the Activity stops, a call without a background service cannot continue and is ended.
    */
   void stopped(){afterReady=null;foreground(false);if(session!=null&&!serviceRequested)finish(connected?"ended":outgoing?"canceled":"rejected","未接听的通话已结束");}

   /**
    * Logged in means the SDK's self user id equals "spx_"+owner; any runtime or linkage error
    * counts as not logged in.
    */
   private boolean sdkAuthenticated(){try{TUIRoomDefine.LoginUserInfo self=TUIRoomEngine.getSelfInfo();return engine!=null&&self!=null&&("spx_"+owner).equals(self.userId);}catch(RuntimeException|LinkageError ignored){return false;}}
   private void initialize(){
      if(ready&&!sdkAuthenticated()){ready=false;presence(false);diagnostic("auth:lost",0);}
      // Runs one login at a time, never while the SDK is closing or the engine is retiring, only
      // in the foreground, and not before the retryAt backoff ends.
      if(!live()||ready||initializing||closingSdk||engineRetiring||!foreground||SystemClock.elapsedRealtime()<retryAt)return;
      // The new epoch makes credential responses and init callbacks from earlier attempts stale.
      initializing=true;int epoch=++generation;
      ApiClient.get(app,"calls.credentials",null,new ApiClient.Callback(){
         @Override public void onSuccess(Object data){
            if(!live()||generation!=epoch)return;
            if(!(data instanceof JSONObject)){failedInit();return;}
            JSONObject credentials=(JSONObject)data;
            // Credentials are accepted only if user_id is this account's SDK id, sdk_app_id is
            // positive and user_sig is non-empty.
            if(!("spx_"+owner).equals(credentials.optString("user_id"))||credentials.optInt("sdk_app_id")<=0||credentials.optString("user_sig").isEmpty()){failedInit();return;}
            try{
               // The engine is created once and observed by this instance until it is retired.
               if(engine==null){engine=TUICallEngine.createInstance(app);engine.addObserver(observer);}
               // Dispose may have begun while the credentials request ran; in that case login is
               // abandoned.
               if(engineRetiring){initializing=false;return;}
               // retireEngine waits while this is set, so the engine is not destroyed under a
               // running init.
               initInFlight=true;
               engine.init(credentials.optInt("sdk_app_id"),credentials.optString("user_id"),credentials.optString("user_sig"),initCallback(epoch,()->{
                  // Readiness is taken from the SDK's self info after init rather than from the
                  // success callback alone.
                  diagnostic("init:success",0);initializing=false;ready=sdkAuthenticated();
                  if(!ready){serviceError="通话登录未完成，请稍后重试";failedInit();return;}
                  serviceError="";
                  // The local deadline is set 45 minutes ahead and presence matches the foreground
                  // state. If this login was a credential refresh, dial state is cleared and
                  // lastHeartbeat is set to 0, so the next pulse sends a heartbeat at once, and
                  // its reply redials.
                  credentialsExpire=credentials.optLong("expires_at");credentialsDeadline=SystemClock.elapsedRealtime()+45*60*1000L;engine.setSelfInfo(credentials.optString("nickname"),credentials.optString("avatar_url"),sdkCallback(()->{},reason->{}));presence(foreground);if(refreshingCredentials){refreshingCredentials=false;dialing=false;nextDialAt=0;lastHeartbeat=0;}
               },reason->{serviceError=reason;failedInit();}));
            }catch(RuntimeException|LinkageError e){initInFlight=false;failedInit();}
         }
         @Override public void onError(String reason){if(live()&&generation==epoch){serviceError=reason;failedInit();}}
      });
   }
   /**
    * Unlike sdkCallback, it always clears initInFlight and finishes a pending engine retirement,
    * even when the result itself is stale or the instance is no longer live.
    */
   private TUICommonDefine.Callback initCallback(int epoch, Runnable success, Failure failure){
      return new TUICommonDefine.Callback(){
         @Override public void onSuccess(){handler.post(()->{initInFlight=false;if(destroyPending)retireEngine();else if(live()&&epoch==generation)success.run();});}
         @Override public void onError(int code,String message){handler.post(()->{initInFlight=false;if(destroyPending)retireEngine();else if(live()&&epoch==generation)failure.accept(CallFailure.label(code,message));});}
      };
   }
   /**
    * Destroys the engine only after dispose asked for it and no init or cleanup callback is
    * outstanding; those callbacks call back in here when they complete.
    */
   private void retireEngine(){
      if(!destroyPending||initInFlight||closingSdk)return;
      if(engine!=null){
         engine.removeObserver(observer);
         TUICallEngine.destroyInstance();engine=null;destroyPending=false;engineRetiring=false;
      }
   }
   private void failedInit(){
      // The user is told only if an action was waiting on this login; the next attempt is held off
      // for 30 seconds.
      boolean notify=afterReady!=null;initializing=false;ready=false;afterReady=null;if(notify)toast(serviceError.isEmpty()?"通话服务连接失败，请稍后重试":serviceError);retryAt=SystemClock.elapsedRealtime()+30000;
      // A refresh that fails during a call ends that call.
      if(refreshingCredentials){refreshingCredentials=false;if(session!=null)finish("failed","通话服务重新连接失败，请稍后重试");}
   }
   private void diagnostic(String code,int detail){Log.w("SPXCall",code+" code="+detail+" outgoing="+outgoing+" connected="+connected+" dialing="+dialing+" minimized="+minimized);}
   /**
    * The parameter shadows the ready field. Reporting ready needs a live SDK login as this
    * account, while a not-ready report is sent whenever the login snapshot still matches.
    */
   private void presence(boolean ready){
      if(!authenticated()||ready&&(!this.ready||!sdkAuthenticated()))return;
      lastPresence=SystemClock.elapsedRealtime();
      ApiClient.post(app,"calls.presence",json("device_id",device,"ready",ready),new ApiClient.Callback(){
         // The queued afterReady action, a permission check and then dial, runs only after the
         // server has accepted this device as ready.
         @Override public void onSuccess(Object data){if(ready&&live()&&foreground){Runnable task=afterReady;afterReady=null;if(task!=null)task.run();}}
         // Resetting lastPresence to 0 makes the pulse retry on its next tick, since the 15-second
         // gap is already exceeded.
         @Override public void onError(String reason){if(live())lastPresence=0;}
      });
   }
   /**
    * Minutes and seconds since connect; for example, 125 seconds gives "02:05".
    */
   private String duration(){long s=Math.max(0,(SystemClock.elapsedRealtime()-connectedAt)/1000);return String.format(Locale.ROOT,"%02d:%02d",s/60,s%60);}

   /**
    * Runs the action at once when the microphone, and for video the camera, are granted; otherwise
    * it stores the action and asks for permission, returning whether the action ran now.
    */
   private boolean permissions(boolean video,Runnable action){
      boolean microphone=host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;
      boolean camera=!video||host.checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;
      if(microphone&&camera){action.run();return true;}
      pendingPermission=action;
      host.requestPermissions(video?new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA}:new String[]{Manifest.permission.RECORD_AUDIO},PERMISSION_REQUEST);
      return false;
   }
   boolean permissionResult(int request,int[] results){
      // Granted needs a non-empty result array with every entry granted, so an empty result counts
      // as denied. It returns true for this request code even when the action is dropped.
      if(request!=PERMISSION_REQUEST)return false;Runnable action=pendingPermission;pendingPermission=null;boolean granted=results.length>0;for(int result:results)granted&=result==PackageManager.PERMISSION_GRANTED;
      // A grant that arrives in the background is deferred to foreground(true).
      if(live()&&granted&&action!=null){if(foreground)action.run();else permissionReady=action;}
      else if(live()&&!granted){
         // A denial ends any pending session and offers a shortcut to the app's system settings
         // page.
         if(session!=null)finish(outgoing?"canceled":"rejected","需要麦克风和相机权限");
         new AlertDialog.Builder(host).setTitle("通话权限未开启").setMessage("语音通话需要麦克风权限，视频通话还需要相机权限。可在系统应用设置中开启后重试。").setNegativeButton("稍后",null).setPositiveButton("去设置",(item,index)->host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+host.getPackageName())))).show();
      }
      return true;
   }

   void start(int chatId,boolean video){
      if(!live())return;
      if(session!=null){restore();toast("当前正在通话");return;}
      // Only one call request is handled at a time: none while permission, login or SDK cleanup is
      // pending.
      if(pendingPermission!=null||afterReady!=null||closingSdk){toast("正在处理通话请求，请稍后重试");return;}
      if(chatId<=0){toast("请选择好友后发起通话");return;}
      if(credentialsDeadline<SystemClock.elapsedRealtime()||!sdkAuthenticated())ready=false;
      // When not logged in, the backoff is cleared and the permission check plus prepare are
      // queued in afterReady, which runs after the ready presence report succeeds.
      if(!ready){retryAt=0;afterReady=()->permissions(video,()->prepare(chatId,video));initialize();toast("正在连接通话服务…");return;}
      permissions(video,()->prepare(chatId,video));
   }
   private void prepare(int chatId,boolean video){
      if(!live()||!foreground||session!=null)return;
      String id=UUID.randomUUID().toString();
      // A placeholder session exists before the server answers, so ensureService and hasSession
      // already see a call; serverSession stays false until the response arrives.
      session=json("session_id",id,"media",video?"video":"audio","peer_name","正在连接好友…");
      if(!ensureService())return;
      // The loudspeaker defaults on for video and off for audio.
      outgoing=true;connected=false;accepting=false;credentialRecoveries=0;minimized=false;dialing=false;sdkMediaReady=false;nextDialAt=0;retiredCalls.clear();speaker=video;lastHeartbeat=startedAt=SystemClock.elapsedRealtime();show();
      ApiClient.post(app,"calls.prepare",json("chat_id",chatId,"device_id",device,"session_id",id,"media",video?"video":"audio"),new ApiClient.Callback(){
         @Override public void onSuccess(Object data){
            // If the user cancelled or the session changed meanwhile, the server-created session
            // is marked canceled so it does not stay ringing.
            if(!same(id)){update(id,"canceled",0);return;}
            if(!(data instanceof JSONObject)){finish("failed","通话创建失败");return;}
            session=(JSONObject)data;serverSession=true;peer=session.optString("peer_user_id");
            if(!"ringing".equals(session.optString("state"))){finish("failed","通话已结束");return;}
            // The server session replaces the placeholder and must be ringing; dialing usually
            // waits until a heartbeat reports peer_ready.
            show();startRing(false);dialWhenReady();
         }
         @Override public void onError(String reason){if(same(id))finish("failed",reason);}
      });
   }
   private void dialWhenReady(){
      // Dials only for a ringing outgoing server session once the peer is ready, the SDK is logged
      // in and any 8-second offline backoff in nextDialAt has passed.
      if(session==null||!outgoing||connected||dialing||closingSdk||refreshingCredentials||!ready||!serverSession||!session.optBoolean("peer_ready")||SystemClock.elapsedRealtime()<nextDialAt)return;
      if(!sdkAuthenticated()){diagnostic("dial:auth_lost",-1);refreshCredentials();return;}
      // The SDK timeout is whatever remains of the 65-second window, capped at 60 seconds: 20
      // seconds in gives 45, and 3 seconds in gives 62, capped to 60.
      int timeout=(int)((65000-(SystemClock.elapsedRealtime()-startedAt))/1000);
      if(timeout<=0){finish("timeout","无人接听");return;}
      // dialAttempt tags this attempt so the callbacks of a superseded dial are ignored.
      String id=session.optString("session_id");int attempt=++dialAttempt;dialing=true;
      TUICallDefine.CallParams params=new TUICallDefine.CallParams();params.timeout=Math.min(60,timeout);params.userData=id;
      // A fresh random room id lets matches recognise the SDK events for this outgoing call before
      // its call id is known.
      sdkRoomId=ThreadLocalRandom.current().nextInt(1,Integer.MAX_VALUE);
      params.roomId=new TUICommonDefine.RoomId();params.roomId.intRoomId=sdkRoomId;
      int epoch=generation;
      engine.call(peer,video()?TUICallDefine.MediaType.Video:TUICallDefine.MediaType.Audio,params,new TUICommonDefine.Callback(){
         // Success lets media() open the microphone for the outgoing side.
         @Override public void onSuccess(){main(()->{if(epoch==generation&&same(id)&&dialAttempt==attempt){sdkMediaReady=true;media();}});}
         @Override public void onError(int code,String message){main(()->{if(epoch!=generation||!same(id)||dialAttempt!=attempt)return;diagnostic("dial:"+CallFailure.category(code,message),code);if(isExpired(code,message)||CallFailure.uninitialized(code,message))refreshCredentials();else finish("failed",CallFailure.label(code,message));});}
      });
   }

   private boolean isExpired(int code,String message){return CallFailure.expired(code,message);}
   private void refreshCredentials(){
      if(refreshingCredentials)return;
      // Each call gets one recovery: credentialRecoveries goes from 0 to 1 on the first expiry,
      // and a second expiry ends the call and backs off 30 seconds.
      if(session!=null&&credentialRecoveries++>=1){finish("failed","通话登录失效，请稍后重新拨打");ready=false;retryAt=SystemClock.elapsedRealtime()+30000;return;}
      ready=false;retryAt=0;presence(false);
      // A connected call is not resumed after a re-login; it ends, and the login renews for later
      // calls.
      if(session!=null&&connected){finish("failed","通话凭证已失效，请重新拨打");initialize();return;}
      if(session!=null){
         // For a ringing call, the current SDK call is hung up and its id retired while the server
         // session keeps ringing; after re-login the redial starts from the cleared dial state.
         refreshingCredentials=true;dialing=false;sdkMediaReady=false;dialAttempt++;mediaEpoch++;micOpened=micOpening=cameraOpened=cameraOpening=false;engine.closeMicrophone();engine.closeCamera();
         if(!sdkId.isEmpty())retiredCalls.add(sdkId);
         sdkId="";sdkRoomId=0;closeSdk("hangup");
      }
      initialize();
   }
   private void sdkEnded(String id,TUICallDefine.MediaType type,TUICallDefine.CallEndReason reason,TUICallDefine.CallObserverExtraInfo extra){
      if(!matches(id,type,extra))return;
      // Callee offline before answering: the call is not ended. The SDK call id is retired, media
      // is closed and the redial is delayed 8 seconds, while the 65-second limit still applies.
      if(outgoing&&!connected&&reason==TUICallDefine.CallEndReason.OFFLINE){
         retiredCalls.add(id);sdkId="";sdkRoomId=0;dialing=false;sdkMediaReady=false;dialAttempt++;nextDialAt=SystemClock.elapsedRealtime()+8000;mediaEpoch++;micOpened=micOpening=cameraOpened=cameraOpening=false;engine.closeMicrophone();engine.closeCamera();return;
      }
      finish(connected?"ended":reportedReason(reason),label(reason));
   }
   private boolean matches(String id,TUICallDefine.MediaType type,TUICallDefine.CallObserverExtraInfo extra){
      // Events are refused while no session exists, during SDK close or refresh, or for retired
      // ids, and the media type must match the session.
      if(session==null||closingSdk||refreshingCredentials||id==null||id.isEmpty()||retiredCalls.contains(id))return false;
      if(type!=(video()?TUICallDefine.MediaType.Video:TUICallDefine.MediaType.Audio))return false;
      // Once a call id is bound, only that id matches.
      if(!sdkId.isEmpty())return sdkId.equals(id);
      // The first event of an outgoing call binds only if this side is dialing as Caller and the
      // event's room id equals the random sdkRoomId.
      if(!outgoing||!dialing||sdkRoomId<=0||extra==null||extra.role!=TUICallDefine.Role.Caller||extra.roomId==null||extra.roomId.intRoomId!=sdkRoomId)return false;
      sdkId=id;return true;
   }
   private static String reason(TUICallDefine.CallEndReason reason){
      switch(reason){case REJECT:case OTHER_DEVICE_REJECT:return "rejected";case LINE_BUSY:return "busy";case NO_RESPONSE:return "timeout";case CANCELED:case OTHER_DEVICE_ACCEPTED:return "canceled";case HANGUP:return "ended";default:return "failed";}
   }
   /**
    * When the SDK itself reports the outcome, the server receives an "sdk_" state for these cases;
    * all other reasons map through reason().
    */
   private String reportedReason(TUICallDefine.CallEndReason reason){
      if(!outgoing&&reason==TUICallDefine.CallEndReason.CANCELED)return "sdk_canceled";
      if(outgoing&&reason==TUICallDefine.CallEndReason.REJECT)return "sdk_rejected";
      if(outgoing&&reason==TUICallDefine.CallEndReason.LINE_BUSY)return "sdk_busy";
      if(outgoing&&reason==TUICallDefine.CallEndReason.NO_RESPONSE)return "sdk_timeout";
      return reason(reason);
   }
   private static String label(TUICallDefine.CallEndReason reason){
      switch(reason){case REJECT:return "对方已拒绝";case LINE_BUSY:return "对方忙线中";case NO_RESPONSE:return "无人接听";case CANCELED:return "通话已取消";case HANGUP:return "通话已结束";case OFFLINE:return "对方暂时不在线";case OTHER_DEVICE_ACCEPTED:case OTHER_DEVICE_REJECT:return "已在其他设备处理";default:return "通话连接已中断";}
   }

   private void incoming(String id,String caller,TUICallDefine.MediaType type,TUICallDefine.CallObserverExtraInfo extra){
      if(session!=null){return;}
      // A second incoming call during a session is dropped. Calls are rejected when backgrounded,
      // not logged in, or when userData is not a 36-character lowercase hex-and-dash session id.
      if(!foreground||!ready||extra==null||extra.userData==null||!extra.userData.matches("[a-f0-9-]{36}")){engine.reject(sdkCallback(()->{},reason->{}));return;}
      // Builds a provisional session from the SDK event; the ring waits until the server confirms
      // it.
      String backend=extra.userData;retiredCalls.clear();credentialRecoveries=0;minimized=false;sdkId=id;sdkRoomId=0;peer=caller;outgoing=false;connected=false;accepting=false;speaker=type==TUICallDefine.MediaType.Video;lastHeartbeat=startedAt=SystemClock.elapsedRealtime();session=json("session_id",backend,"media",type==TUICallDefine.MediaType.Video?"video":"audio");
      HashMap<String,String> args=new HashMap<>();args.put("session_id",backend);args.put("device_id",device);
      ApiClient.get(app,"calls.session",args,new ApiClient.Callback(){
         @Override public void onSuccess(Object data){
            if(!same(backend))return;
            JSONObject server=data instanceof JSONObject?(JSONObject)data:null;
            // The server must show this account as callee, the same peer and media, and the
            // ringing state; any mismatch rejects the call.
            if(server==null||server.optInt("callee_id")!=owner||!caller.equals(server.optString("peer_user_id"))||!session.optString("media").equals(server.optString("media"))||!"ringing".equals(server.optString("state"))){rejectUntrusted(backend);return;}
            session=server;serverSession=true;show();startRing(true);
         }
         @Override public void onError(String reason){if(same(backend))rejectUntrusted(backend);}
      });
   }
   /**
    * Drops an unconfirmed incoming call: it rejects in the SDK and clears the local session and
    * dialog without reporting to the server or showing a message.
    */
   private void rejectUntrusted(String id){
      if(!same(id))return;if(engine!=null)closeSdk("reject");
      session=null;serverSession=false;sdkId="";sdkRoomId=0;peer="";stopRing();
      if(dialog!=null){dialog.dismiss();dialog=null;}screen=null;controls=null;status=null;videoLayer=null;
   }
   private void accept(){
      if(session==null||engine==null||outgoing||connected||accepting)return;
      String id=session.optString("session_id");permissions(video(),()->{
         // The session is checked again after the permission prompt, and the service must run
         // before answering; accepting lets media() open the microphone.
         if(!same(id))return;if(!ensureService())return;accepting=true;stopRing();if(status!=null)status.setText("正在接通…");
         engine.accept(sdkCallback(()->{if(same(id))media();},reason->{if(same(id))finish("failed",reason);}));
      });
   }

   private void heartbeat(){
      // pulsePending stops the pulse from sending a second heartbeat while one is outstanding.
      if(session==null)return;String id=session.optString("session_id");pulsePending=true;lastHeartbeat=SystemClock.elapsedRealtime();
      ApiClient.post(app,"calls.update",json("session_id",id,"device_id",device,"event","heartbeat"),new ApiClient.Callback(){
         @Override public void onSuccess(Object data){
            if(!same(id))return;pulsePending=false;heartbeatDelayed=false;
            if(data instanceof JSONObject){
               session=(JSONObject)data;String state=session.optString("state");
               // Ringing or connected keeps the call and may dial now that peer_ready can be true;
               // any other server state ends the call locally without sending an update.
               if("ringing".equals(state)||"connected".equals(state))dialWhenReady();else finishLocal("timeout".equals(state)?"无人接听":"通话已结束");
            }
         }
         // A network error shows the recovering status, and the pulse retries after the normal
         // interval.
         @Override public void onError(String reason){if(same(id)){pulsePending=false;heartbeatDelayed=true;}}
         // A status of 401, 403, 404 or 409 ends the call locally; any other HTTP error is handled
         // like a network error.
         @Override public void onHttpError(int code,String reason){if(same(id)&&(code==401||code==403||code==404||code==409))finishLocal(reason);else onError(reason);}
      });
   }
   /**
    * A pushed session change; any state other than ringing or connected ends the matching call.
    */
   void event(JSONObject item){
      if(session==null||!session.optString("session_id").equals(item.optString("session_id")))return;
      String state=item.optString("state");if(!"connected".equals(state)&&!"ringing".equals(state))finishLocal("通话已结束");
   }
   /**
    * Up to three attempts: tries 0 fails and retries after 2 seconds, tries 1 after 4 seconds, and
    * tries 2 stops.
    */
   private void update(String id,String event,int tries){
      if(!authenticated())return;
      ApiClient.post(app,"calls.update",json("session_id",id,"device_id",device,"event",event),new ApiClient.Callback(){
         @Override public void onSuccess(Object data){if(live())changed();}
         @Override public void onError(String reason){if(tries<2&&live())handler.postDelayed(()->update(id,event,tries+1),(tries+1)*2000L);}
      });
   }
   private void finish(String state,String message){
      // The state goes to the server only for a server-backed session. An unanswered incoming call
      // that is rejected uses SDK reject, and every other end uses hangup; the local cleanup then
      // skips its own hangup.
      if(session==null)return;String id=session.optString("session_id");if(serverSession&&authenticated())update(id,state,0);if(engine!=null)closeSdk(!outgoing&&!connected&&"rejected".equals(state)?"reject":"hangup");finishLocal(message,false);
   }
   private void finishLocal(String message){finishLocal(message,true);}
   private void closeSdk(String action){
      // closingSdk blocks re-entry. If the SDK never answers, a 3-second timeout clears it, and
      // the epoch lets only the latest close clear the flag.
      if(engine==null||closingSdk)return;closingSdk=true;int epoch=cleanupEpoch+1;cleanupEpoch=epoch;Runnable timeout=()->{if(epoch==cleanupEpoch){closingSdk=false;retireEngine();}};handler.postDelayed(timeout,3000);
      TUICommonDefine.Callback callback=new TUICommonDefine.Callback(){
         @Override public void onSuccess(){handler.post(()->{handler.removeCallbacks(timeout);if(epoch==cleanupEpoch){closingSdk=false;retireEngine();}});}
         @Override public void onError(int code,String message){handler.post(()->{handler.removeCallbacks(timeout);diagnostic("cleanup",code);if(epoch==cleanupEpoch){closingSdk=false;retireEngine();}});}
      };
      if("reject".equals(action))engine.reject(callback);else engine.hangup(callback);
   }
   private void finishLocal(String message,boolean hangup){
      // Bumping dialAttempt and mediaEpoch below voids every pending dial, mic and camera callback
      // of the ended call.
      if(session==null)return;if(hangup&&engine!=null)closeSdk("hangup");minimized=false;refreshingCredentials=false;
      if(miniWindow!=null){miniWindow.dismiss();miniWindow=null;}
      if(host!=null)host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      session=null;pendingPermission=null;permissionReady=null;pulsePending=false;serverSession=false;sdkId="";sdkRoomId=0;connected=accepting=false;dialing=sdkMediaReady=false;dialAttempt++;micOpened=cameraOpened=micOpening=cameraOpening=false;mediaEpoch++;stopRing();
      // Audio is routed back to the earpiece and routedSpeaker is cleared, so routeAudio applies
      // the next call's choice.
      if(engine!=null){engine.closeMicrophone();engine.closeCamera();if(!peer.isEmpty())engine.stopRemoteView(peer);engine.selectAudioPlaybackDevice(TUICommonDefine.AudioPlaybackDevice.Earpiece);}
      peer="";localVideo=remoteVideo=null;muted=false;camera=true;front=true;swapped=false;networkHint="";heartbeatDelayed=false;routedSpeaker=null;
      if(dialog!=null){dialog.dismiss();dialog=null;}screen=null;controls=null;status=null;videoLayer=null;
      serviceRequested=false;CallService.stop(this);
      // With no host Activity left, the instance disposes itself.
      toast(message);changed();if(host==null)dispose();
   }
   void dispose(){
      // Any live call is ended first. Bumping generation and clearing the handler then silence
      // every pending callback and timer before the views and service are released.
      if(disposed||disposing)return;disposing=true;if(session!=null)finish(connected?"ended":outgoing?"canceled":"rejected","通话已结束");afterReady=null;permissionReady=null;presence(false);disposed=true;generation++;handler.removeCallbacksAndMessages(null);stopRing();if(miniWindow!=null){miniWindow.dismiss();miniWindow=null;}serviceRequested=false;CallService.stop(this);releaseViews();if(active==this)active=null;
      // Engine destruction may be deferred; if an SDK close is still running, a 5-second fallback
      // clears it and retries retirement.
      if(engine!=null){engine.removeObserver(observer);destroyPending=true;engineRetiring=true;retireEngine();if(closingSdk)handler.postDelayed(()->{closingSdk=false;retireEngine();},5000);}
   }

   private boolean video(){return session!=null&&"video".equals(session.optString("media"));}
   private void media(){
      // The outgoing side waits until engine.call succeeds before opening its microphone.
      if(session==null||engine==null||!serverSession||refreshingCredentials||(outgoing&&!sdkMediaReady&&!connected))return;
      String id=session.optString("session_id");int epoch=mediaEpoch;
      if((outgoing||accepting||connected)&&!muted&&!micOpened&&!micOpening){
         micOpening=true;engine.openMicrophone(sdkCallback(()->{
            // A stale success closes the microphone again if the call is gone or muted.
            if(epoch!=mediaEpoch||!same(id)){if(session==null||muted)engine.closeMicrophone();return;}
            micOpening=false;micOpened=true;if(muted){engine.closeMicrophone();micOpened=false;}
         },reason->{if(epoch==mediaEpoch&&same(id)){micOpening=false;finish("failed","麦克风开启失败，请检查权限或占用");}}));
      }
      routeAudio();
      // The camera opens only in the foreground, with a local view and the camera switched on.
      if(foreground&&host!=null&&video()&&(outgoing||accepting||connected)&&camera&&localVideo!=null&&!cameraOpened&&!cameraOpening){
         cameraOpening=true;engine.openCamera(front?TUICommonDefine.Camera.Front:TUICommonDefine.Camera.Back,localVideo,sdkCallback(()->{
            // A stale success closes the camera again if the call ended, is not video or the
            // camera was switched off.
            if(epoch!=mediaEpoch||!same(id)){if(session==null||!video()||!camera)engine.closeCamera();return;}
            cameraOpening=false;cameraOpened=true;if(!camera||!foreground){engine.closeCamera();cameraOpened=false;}
         },reason->{if(epoch==mediaEpoch&&same(id)){cameraOpening=false;finish("failed","摄像头开启失败，请检查权限或占用");}}));
      }
      // The remote stream is bound only once connected, and again after each rebuild of the views.
      if(video()&&connected&&remoteVideo!=null)engine.startRemoteView(peer,remoteVideo,null);
   }
   private void startRing(boolean incoming){
      stopRing();
      AudioManager audio=(AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
      // Silent and vibrate modes mute only the incoming ring; the outgoing tone always plays.
      if(!incoming||audio==null||audio.getRingerMode()==AudioManager.RINGER_MODE_NORMAL){
         // Incoming calls ring only in normal ringer mode, while the outgoing waiting tone plays
         // regardless.
         waitingSound=ChatSoundEffects.player(app,R.raw.call_ringing,incoming?6:3,true);
         if(waitingSound!=null)try{waitingSound.start();}catch(RuntimeException ignored){stopRing();}
      }
   }
   private void stopRing(){
      if(waitingSound!=null){waitingSound.release();waitingSound=null;}
      if(connectedTone!=null){connectedTone.release();connectedTone=null;}
   }
   private void playConnectedTone(){
      try{
         ToneGenerator generator=new ToneGenerator(AudioManager.STREAM_VOICE_CALL,45);
         connectedTone=generator;generator.startTone(ToneGenerator.TONE_PROP_BEEP,160);
         // The 160 ms beep is released after 240 ms unless stopRing already released it.
         handler.postDelayed(()->{if(connectedTone==generator){connectedTone=null;generator.release();}},240);
      }catch(RuntimeException ignored){}
   }

   private int dp(float value){return Math.round(value*host.getResources().getDisplayMetrics().density);}
   private GradientDrawable background(int color,float radius){GradientDrawable item=new GradientDrawable();item.setColor(color);item.setCornerRadius(dp(radius));return item;}
   private TextView text(String message,int size,int color){TextView item=new TextView(host);item.setText(message);item.setTextSize(size);item.setTextColor(color);item.setGravity(Gravity.CENTER);return item;}
   private void routeAudio(){
      // Skips repeated calls while the routed device already matches speaker.
      if(engine==null||(routedSpeaker!=null&&routedSpeaker==speaker))return;
      engine.selectAudioPlaybackDevice(speaker?TUICommonDefine.AudioPlaybackDevice.Speakerphone:TUICommonDefine.AudioPlaybackDevice.Earpiece);
      routedSpeaker=speaker;
   }
   private String callStatus(){
      // Connected shows, in order of priority: the recovering status while heartbeats fail, a
      // network hint less than 12 seconds old, or the duration.
      return connected?(heartbeatDelayed?"连接恢复中…":(!networkHint.isEmpty()&&SystemClock.elapsedRealtime()-networkHintAt<12000?networkHint:duration())):accepting?"正在接通…":(outgoing?"等待接听…":"收到来电");
   }

   private void minimize(){
      if(!live()||host==null||!foreground||session==null||minimized)return;minimized=true;
      if(miniWindow==null)miniWindow=new CallMiniWindow(host,this::restore,()->finish(connected?"ended":outgoing?"canceled":"rejected","通话已结束"));
      // The dialog is hidden rather than dismissed, so restore can show it again.
      showMini();if(dialog!=null)dialog.hide();host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }
   private void showMini(){
      if(!minimized||session==null||miniWindow==null)return;
      // The mini window needs video views even if the full screen never built them.
      if(video()&&localVideo==null){localVideo=new TUIVideoView(host);remoteVideo=new TUIVideoView(host);}
      miniWindow.show(video(),session.optString("peer_name","好友"),callStatus(),video()?(connected?remoteVideo:localVideo):null);
      media();
   }
   private void restore(){
      // Shows the dialog again, rebuilds the controls, reattaches the video views and reopens
      // media.
      if(!live()||host==null||!foreground||session==null)return;minimized=false;if(miniWindow!=null)miniWindow.dismiss();if(dialog!=null)dialog.show();host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);show();layoutVideo();media();
   }

   private void show(){
      // Draws only while live, in the foreground, and for a host that is neither finishing nor
      // destroyed.
      if(!live()||host==null||host.isFinishing()||host.isDestroyed()||!foreground||session==null)return;
      if(minimized){
         if(miniWindow==null)miniWindow=new CallMiniWindow(host,this::restore,this::hangupFromNotification);
         showMini();return;
      }
      if(dialog==null){
         dialog=new Dialog(host,android.R.style.Theme_Material_NoActionBar);dialog.setCancelable(false);
         // Back minimizes the call on release and is consumed on press as well, so the dialog
         // never closes itself.
         dialog.setOnKeyListener((value,code,event)->{if(code==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP){minimize();return true;}return code==KeyEvent.KEYCODE_BACK;});
         screen=new FrameLayout(host);screen.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF283C43,0xFF111C22}));dialog.setContentView(screen);dialog.show();Window window=dialog.getWindow();
         // FLAG_SECURE keeps the call screen out of screenshots, and the window stays awake while
         // the full screen shows.
         if(window!=null){window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_SECURE);window.setStatusBarColor(0xFF283C43);window.setNavigationBarColor(0xFF111C22);window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);}
      }
      if(videoLayer==null){videoLayer=new FrameLayout(host);screen.addView(videoLayer,new FrameLayout.LayoutParams(-1,-1));}
      if(video()&&(outgoing||connected)&&localVideo==null){
         localVideo=new TUIVideoView(host);remoteVideo=new TUIVideoView(host);
         layoutVideo();
      }
      // The controls are rebuilt on every call to show, so toggles simply call show() again to
      // redraw their labels.
      if(controls!=null)screen.removeView(controls);
      controls=new LinearLayout(host);controls.setOrientation(LinearLayout.VERTICAL);controls.setPadding(dp(24),dp(40),dp(24),dp(24));screen.addView(controls,new FrameLayout.LayoutParams(-1,-1));
      ImageView minimizeButton=new ImageView(host);minimizeButton.setImageDrawable(new ChatControlIcon("minimize",0xFFFFFFFF));minimizeButton.setPadding(dp(10),dp(10),dp(10),dp(10));minimizeButton.setContentDescription("缩小通话，继续聊天");LinearLayout.LayoutParams minimizeParams=new LinearLayout.LayoutParams(dp(44),dp(40));minimizeParams.gravity=Gravity.LEFT;controls.addView(minimizeButton,minimizeParams);minimizeButton.setOnClickListener(view->minimize());
      ImageView avatar=new ImageView(host);avatar.setImageDrawable(new ChatControlIcon("person",0xFFFFFFFF));avatar.setPadding(dp(19),dp(19),dp(19),dp(19));avatar.setBackground(background(0x6656787C,22));LinearLayout.LayoutParams avatarParams=new LinearLayout.LayoutParams(dp(80),dp(80));avatarParams.gravity=Gravity.CENTER;avatarParams.topMargin=dp(video()&&connected?4:24);controls.addView(avatar,avatarParams);String avatarKey=session.optString("peer_avatar");if(!avatarKey.isEmpty()&&!"null".equals(avatarKey)){avatar.setPadding(0,0,0,0);avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);avatar.setClipToOutline(true);MallImages.bind(avatar,avatarKey,false);}if(video()&&connected)avatar.setVisibility(View.GONE);
      TextView peerName=text(session.optString("peer_name","好友"),26,0xFFFFFFFF);peerName.setTypeface(null,Typeface.BOLD);peerName.setPadding(0,dp(20),0,dp(8));controls.addView(peerName,new LinearLayout.LayoutParams(-1,-2));
      status=text(connected?callStatus():accepting?"正在接通…":(outgoing?"等待对方接听…":(video()?"邀请你视频通话":"邀请你语音通话")),15,0xFFCFDBDE);controls.addView(status,new LinearLayout.LayoutParams(-1,dp(34)));
      View spacer=new View(host);controls.addView(spacer,new LinearLayout.LayoutParams(1,0,1));
      TextView type=text(video()?"视频通话":"语音通话",13,0xFFB4C6CA);controls.addView(type,new LinearLayout.LayoutParams(-1,dp(30)));
      LinearLayout thirdRow=new LinearLayout(host);thirdRow.setGravity(Gravity.CENTER);controls.addView(thirdRow,new LinearLayout.LayoutParams(-1,dp(100)));
      // Outgoing, answering or connected calls get mute, hangup and speaker controls; an
      // unanswered incoming call gets decline and answer.
      if(outgoing||connected||accepting){
         // Muting closes the microphone, and unmuting lets media() reopen it.
         control(thirdRow,muted?"取消静音":"静音",muted?"mute":"voice",muted?0xFF4C7F75:0x443E5059,()->{muted=!muted;if(muted){if(engine!=null)engine.closeMicrophone();micOpened=false;}else media();show();});
         control(thirdRow,"挂断","hangup",0xFFDF525C,()->finish(connected?"ended":outgoing?"canceled":"rejected","通话已结束"));
         control(thirdRow,speaker?"关闭免提":"免提","speaker",speaker?0xFF4C7F75:0x443E5059,()->{speaker=!speaker;routeAudio();show();});
      }else{
         control(thirdRow,"挂断","hangup",0xFFDF525C,()->finish("rejected","已拒绝来电"));control(thirdRow,"接听",video()?"video":"phone",0xFF24B875,this::accept);
      }
      // Video calls also get camera on/off and camera flip; switching the camera off hides the
      // local preview.
      if(video()&&(outgoing||connected)){LinearLayout videoRow=new LinearLayout(host);videoRow.setGravity(Gravity.CENTER);control(videoRow,camera?"关闭摄像头":"开启摄像头",camera?"video":"cameraoff",0x443E5059,()->{camera=!camera;if(camera)media();else{if(engine!=null)engine.closeCamera();cameraOpened=false;}if(localVideo!=null)localVideo.setVisibility(camera?View.VISIBLE:View.INVISIBLE);show();});control(videoRow,"翻转镜头","switchcamera",0x443E5059,()->{front=!front;if(engine!=null)engine.switchCamera(front?TUICommonDefine.Camera.Front:TUICommonDefine.Camera.Back);});controls.addView(videoRow,new LinearLayout.LayoutParams(-1,dp(92)));}
   }
   private void layoutVideo(){
      if(localVideo==null||remoteVideo==null||videoLayer==null)return;
      // Each view is removed from its previous parent first, because a view can have only one
      // parent.
      for(View item:new View[]{localVideo,remoteVideo}){if(item.getParent() instanceof ViewGroup)((ViewGroup)item.getParent()).removeView(item);}
      videoLayer.removeAllViews();View large=swapped?localVideo:remoteVideo,small=swapped?remoteVideo:localVideo;
      videoLayer.addView(large,new FrameLayout.LayoutParams(-1,-1));
      // Tapping the small inset swaps which stream fills the screen.
      FrameLayout.LayoutParams inset=new FrameLayout.LayoutParams(dp(104),dp(152),Gravity.TOP|Gravity.RIGHT);inset.setMargins(0,dp(24),dp(16),0);videoLayer.addView(small,inset);small.setOnClickListener(view->{swapped=!swapped;layoutVideo();});small.setContentDescription("切换大小画面");small.setElevation(dp(10));large.setElevation(0);
   }
   private void control(LinearLayout row,String label,String icon,int color,Runnable action){
      LinearLayout item=new LinearLayout(host);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);item.setContentDescription(label);row.addView(item,new LinearLayout.LayoutParams(0,-1,1));
      ImageView button=new ImageView(host);button.setImageDrawable(new ChatControlIcon(icon,0xFFFFFFFF));button.setPadding(dp(17),dp(17),dp(17),dp(17));button.setBackground(background(color,32));item.addView(button,new LinearLayout.LayoutParams(dp(60),dp(60)));
      TextView text=text(label,12,0xFFE2EBED);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(30));params.topMargin=dp(5);item.addView(text,params);
      // Taps do nothing once the session has ended.
      item.setOnClickListener(view->{if(session!=null)action.run();});button.setOnClickListener(view->item.performClick());
   }
}
