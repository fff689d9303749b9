/*
 * Bridges a native engine layer to a store billing client. init picks the Amazon or Android client
 * from the platform name the native side returns, and the static entry points forward product,
 * purchase and restore requests to that one shared client. Results come back through
 * IAPHandlerImpl, which wraps each store callback in a Runnable and posts it through
 * runOnGLThread. That runs the native callback on the context's GL thread when the context exposes
 * runOnGLThread, and on the UI thread otherwise. init must run before any other entry point,
 * because every request dereferences _sClient and the thread helpers rely on _sContext.
 */
package com.rennoto.plugin.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rennoto.plugin.Platform;
import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import java.lang.reflect.Method;

public class IAP {
    private static final String TAG = "IAP";
    private IAP() {}

    /**
     * The native side implements these: getTargetPlatform's string decides which store client init
     * builds, getProducts and getApplicationPublicKey supply request data, and the on* methods
     * receive results.
     */
    private static native String getTargetPlatform();
    private static native void onInitialized(boolean isSuccess);
    private static native void onDestroyed();
    private static native String [] getProducts();
    private static native void onRequestProductsSuccess(int count, Product [] products);
    private static native void onRequestProductsFailure(String message);
    private static native String getApplicationPublicKey();
    private static native void onPurchaseSuccess(Product sku);
    private static native void onPurchaseFailure(String sku, String message);
    private static native void onPurchaseCanceled(String sku);
    private static native void onRestoreProduct(String sku);
    private static native void onRestoreSuccess();
    private static native void onRestoreFailure(String message);

    /**
     * The single client and handler used by every static method; both stay null until init runs.
     */
    protected static IIAP _sClient;
    protected static IIAPHandler _sHandler;

    protected static Context _sContext;
    /**
     * Set once by reflection in init; it stays null when the context class lacks a public
     * runOnGLThread(Runnable), and then every callback goes to the UI thread instead.
     */
    protected static Method _reflectRunOnGLThread;
    protected static Platform _platform;

    public  static void init(Context context){
        Log.d(TAG,"IAP::init (java)");

        // The context is stored first because the reflective lookup below and both client
        // constructors use it.
        _sContext = context;
        Log.d(TAG, "IAP " + getTargetPlatform() + " starting.");

        try {
            // getMethod finds only public methods, inherited ones included, taking exactly one
            // Runnable parameter.
            _reflectRunOnGLThread = _sContext.getClass().getMethod("runOnGLThread", Runnable.class);
        }catch (Exception e){
            Log.d(TAG, "Context class has no method: 'runOnGLThread'. All methods will run in main thread.");
        }

        // The handler is created before the client because both client constructors take it.
        _sHandler = new IAPHandlerImpl();
        // Any platform string other than the Amazon one falls through to the Android client, which
        // also needs the public key from the native side.
        if(getTargetPlatform().equals(Platform.AMAZON.toString())){
            _platform = Platform.AMAZON;
            _sClient = new AmazonIAPImpl(_sContext, _sHandler);
        }else {
            _platform = Platform.ANDROID;
            _sClient = new AndroidIAPImpl (_sContext, getApplicationPublicKey(), _sHandler);
        }
    }

    /**
     * Falls back to the UI thread both when no method was found and when the reflective invoke
     * throws.
     */
    public static void runOnGLThread(Runnable runnable){
        if(_reflectRunOnGLThread != null) {
            try {
                _reflectRunOnGLThread.invoke(_sContext, runnable);
            } catch (Exception e) {
                runOnMainThread(runnable);
            }
        }else {
            runOnMainThread(runnable);
        }
    }

    /**
     * Casts _sContext to Activity for runOnUiThread; before init sets a context, the runnable runs
     * synchronously on the caller's thread.
     */
    public static void runOnMainThread(Runnable runnable){
        if (_sContext != null){
            ((Activity)_sContext).runOnUiThread(runnable);
        }else {
            Log.d(TAG,"Runnable executed in current thread.");
            runnable.run();
        }
    }

    /**
     * Starts client init on the UI thread; the outcome arrives later through the handler's
     * onInitialized rather than as a return value.
     */
    public  static void initIAP(){
        Log.d(TAG,"initIAP");

        runOnMainThread(new Runnable() {
            public void run() {
                _sClient.init();
            }
        });
    }

    public  static void destroy(){
        if(_sClient!=null){
            _sClient.destroy();
        }
        // The native onDestroyed is called directly even when no client exists, so the native side
        // is told of teardown whether or not init ran.
        onDestroyed();
    }

    public  static void requestProducts(){
        Log.d(TAG,"requestProducts");
        // Runs on the caller's thread with ids fetched from native code; results arrive
        // asynchronously through onRequestProductsSuccess or onRequestProductsFailure.
        _sClient.requestProducts(getProducts());
    }

    public  static void purchase(final String productId){
        Log.d(TAG,"purchase("+productId+")");
        // productId is final so the anonymous Runnable can capture it, and the purchase starts on
        // the UI thread.
        runOnMainThread(new Runnable() {
            public void run() {
                _sClient.purchase(productId);
            }
        });
    }

    public  static void restore(){
        Log.d(TAG,"restore()");
        _sClient.restore();
    }

    /**
     * Passed to the store client. Each callback captures its arguments in final parameters and
     * re-posts the matching native call through runOnGLThread, so native code runs on the GL or UI
     * thread rather than on the thread the store used.
     */
    private static class IAPHandlerImpl implements IIAPHandler{

        @Override
        public void onInitialized(final boolean isSuccess) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onInitialized(isSuccess);
                }
            });
        }

        @Override
        public void onDestroyed() {

        }

        @Override
        public void onPurchaseSuccess(final Product product) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
               IAP.onPurchaseSuccess(product);
                }
            });
        }

        @Override
        public void onPurchaseFailure(final String productId, final String message) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onPurchaseFailure(productId, message);
                }
            });
        }

        @Override
        public void onPurchaseCanceled(final String productId) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onPurchaseCanceled(productId);
                }
            });
        }

        @Override
        public void onRestoreProduct(final String productId) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
               IAP.onRestoreProduct(productId);
                }
            });
        }

        @Override
        public void onRestoreSuccess() {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
               IAP.onRestoreSuccess();
                }
            });
        }

        @Override
        public void onRestoreFailure(final String message) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRestoreFailure(message);
                }
            });
        }

        @Override
        public void onRequestProductsSuccess(final Product[] products) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
               // The native side takes the count separately from the array; with the Amazon client
               // this is the number of entitled products, for example 0 when none are entitled.
               IAP.onRequestProductsSuccess(products.length, products);
                }
            });
        }

        @Override
        public void onRequestProductsFailure(final String message) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    IAP.onRequestProductsFailure(message);
                }
            });
        }
    }
}
