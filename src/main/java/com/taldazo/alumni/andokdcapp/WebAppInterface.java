/*
 * Bridge object whose annotated methods a WebView exposes to page script. Each method passes its
 * arguments unchanged to the OKFunction built from the same Context, and returns that object's
 * String or int result where there is one. quitView(String) is the one call that bypasses
 * OKFunction and goes to the object held in ContentActivity's static field. The WebView invokes
 * these methods on its own background thread, not the UI thread.
 */
package com.taldazo.alumni.andokdcapp;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    Context mContext;

    /* Instantiate the interface and set the context */
    OKFunction okFunction;
    /**
     * Package-private, so only code in this package can create the bridge. Each instance builds
     * its own OKFunction, so any state held there belongs to that bridge.
     */
    WebAppInterface(Context c){
        mContext = c;
        okFunction = new OKFunction(c);
    }

    /**
     * On API 17 and later only methods carrying this annotation are callable from script; removing
     * it hides the method from the page.
     */
    @JavascriptInterface
    public void initReceiver(){
        okFunction.initReceiver();
    }
    @JavascriptInterface
    public void closeReceiver(){
        okFunction.closeReceiver();
    }
    @JavascriptInterface
    public String getSystemData(){
        return okFunction.getSystemData();
    }
    @JavascriptInterface
    public void setStatusBarColor(String value){
        okFunction.setStatusBarColor(value);
    }
    @JavascriptInterface
    public void quitApp() {
        okFunction.quitApp();
    }
    @JavascriptInterface
    public void shareKakaotalk(String subject, String dtext, String dtitle, String dsubtitle) {
        okFunction.shareKakaotalk(subject,dtext,dtitle,dsubtitle);
    }
    /**
     * This overloads the four-argument version, and the bridge chooses between them by how many
     * arguments the script passes.
     */
    @JavascriptInterface
    public void shareKakaotalk(String stitle, String sdesc) {
        okFunction.shareKakaotalk(stitle,sdesc);
    }
    @JavascriptInterface
    public void shareFacebook(String stitle, String sdesc) {
        okFunction.shareFacebook(stitle,sdesc);
    }
    @JavascriptInterface
    public void shareBand(String stitle, String sdesc) {
        okFunction.shareBand(stitle,sdesc);
    }
    @JavascriptInterface
    public void announce() {
        okFunction.announce();
    }
    @JavascriptInterface
    public void aroundMap() {
        okFunction.aroundMap();
    }
    @JavascriptInterface
    public void aroundMapWorld() {
        okFunction.aroundMapWorld();
    }



    @JavascriptInterface
    public void captureCamera(String callback) {
        okFunction.captureCamera(callback);
    }
    @JavascriptInterface
    public void getAlbum(String callback) {
        okFunction.getAlbum(callback);
    }

    /**
     * A script number passed for mode is converted to the int parameter.
     */
    @JavascriptInterface
    public void getAlbumSingle(String callback,int mode) {
        okFunction.getAlbumSingle( callback, mode);
    }


    @JavascriptInterface
    public void sendSMS() {
        okFunction.sendSMS();
    }
    @JavascriptInterface
    public void sendLogMsgPHP(String msg) {
        okFunction.sendLogMsgPHP(msg);
    }
    @JavascriptInterface
    public void viewImage(String imgurl) {
        okFunction.viewImage(imgurl);
    }
    @JavascriptInterface
    public void speechVoice() {
        okFunction.speechVoice();
    }
    @JavascriptInterface
    public void uploadVoice() {
        okFunction.uploadVoice();
    }

    /**
     * These push setters only forward strings. The notification service shown elsewhere reads its
     * on/off, mode and time settings from preferences, not from this object.
     */
    @JavascriptInterface
    public void setPushOnOff(String OnOff){
        okFunction.setPushOnOff(OnOff);
    }
    @JavascriptInterface
    public void setPushTypeSound(String OnOff){
        okFunction.setPushTypeSound(OnOff);
    }
    @JavascriptInterface
    public void setPushTypeVibe(String OnOff){
        okFunction.setPushTypeVibe(OnOff);
    }
    @JavascriptInterface
    public void setPushTimeOn(String StartTime,String EndTime){
        okFunction.setPushTimeOn(StartTime,EndTime);
    }

    @JavascriptInterface
    public void setPushTimeOff(){
        okFunction.setPushTimeOff();
    }

    @JavascriptInterface
    public void announce2(String phone){
        okFunction.announce2(phone);
    }

    @JavascriptInterface
    public void goOKDancheTalk(){
        okFunction.goOKDancheTalk();
    }


    @JavascriptInterface
    public void viewContents(String url) {
        okFunction.viewContents(url);
    }
    @JavascriptInterface
    public void quitView() {
        okFunction.quitView();
    }
    @JavascriptInterface
    public void quitView(String str) {
        //ContentActivity의 static object에 접근해야함
        ContentActivity.contentActivity.quitView(str);
    }
    @JavascriptInterface
    public int isContentView() {
        return okFunction.isContentView();
    }
    @JavascriptInterface
    public void openURL(String url) {
        okFunction.openURL(url);
    }
    @JavascriptInterface
    public void refreshWebview(String str) {
        okFunction.refreshWebview(str);
    }
    @JavascriptInterface
    public void createShortCut(String str1, String str2) {
        okFunction.createShortCut(str1,str2);
    }
    @JavascriptInterface
    public String getPkVersion() {
        return okFunction.getPkVersion();
    }
    @JavascriptInterface
    public void clearCache() {
        okFunction.clearCache();
    }
    @JavascriptInterface
    public String getAppVersion() {
        return okFunction.getAppVersion();
    }
    @JavascriptInterface
    public void shareOKTalk(String subject,String text){
        okFunction.shareOKTalk(subject,text);
    }
    @JavascriptInterface
    public void terminateApp(){
        okFunction.terminateApp();
    }
    @JavascriptInterface
    public void openOKTalk()
    {
        okFunction.openOKTalk();
    }

}
