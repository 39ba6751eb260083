/*
 * Wraps one shared Play Billing client for buying consumable in-app products. settingBill builds
 * the client once and connects it. requestPay looks up the product and opens the purchase sheet,
 * and the billing library then reports the outcome to onPurchasesUpdated. That method consumes
 * each new purchase and only then passes it on. The PayCallBack from the latest requestPay sits in
 * a field and receives every later result, so results from an earlier request reach the newest
 * callback.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GooglePay implements PurchasesUpdatedListener {

    private BillingClient bill;
    private Context payContext;
    private PayCallBack payCallBack;
    /**
     * Single instance, created on the first getInstance call.
     */
    private static GooglePay googlePay;
    private String TAG="GooglePay";


    //获取单例
    public static GooglePay getInstance(){
        if(googlePay==null){
            googlePay=new GooglePay();
        }
        return googlePay;
    }

    //设置谷歌支付调用
    public void settingBill(Context context){
        //检查是否有支付利用对象
        if(bill==null){
            //创建支付对象
            bill = BillingClient
                    .newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            // Only the context from the first call is kept; later calls reuse the existing client.
            payContext=context;
        }
        //初始化支付服务
        bill.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG,"初始化支付完成");
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG,"初始化支付失败");
                // Reconnects by calling settingBill again, which reuses the client and starts a
                // new connection attempt after each disconnect.
                settingBill(payContext);//重新初始化谷歌支付
            }
        });
    }

    //请求支付
    public void requestPay(String productId, Activity context, PayCallBack payCallBack){
        // Replaces any earlier callback; onPurchasesUpdated reports to whatever is stored here.
        this.payCallBack=payCallBack;
        List<String> productIdList=new ArrayList<>();
        productIdList.add(productId);
        SkuDetailsParams.Builder params=SkuDetailsParams.newBuilder();
        // Looks up the one requested product as a one-time (INAPP) item.
        params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP);
        bill.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        // A non-OK code or a null list is reported as a connection failure, and no
                        // purchase sheet opens.
                        if((billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)&&skuDetailsList!=null){
                            boolean cuowu=true;
                            for (int i=0;i< skuDetailsList.size();i++){
                                SkuDetails skuDetails= skuDetailsList.get(i);
                                // Only a listed product whose id matches the request opens the
                                // purchase sheet; if none matches, cuowu stays true and an error
                                // is reported.
                                if(skuDetails.getSku().equals(productId)){
                                    Log.e(TAG,"获取到商品"+skuDetails.getSku()+"实际商品："+productId);
                                    cuowu=false;
                                    BillingFlowParams purchaseParams=BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                    bill.launchBillingFlow(context,purchaseParams);
                                }
                            }
                            if(cuowu){
                                payCallBack.errorCallback("没有获取到商品");
                            }
                        }else{
                            payCallBack.errorCallback("支付服务器链接失败" );
                        }
                    }
                }
        );
    }

    //当购买完成回调
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Any non-OK code, including a user cancelling the sheet, reports 购买失败.
        if((billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)&&purchases!=null){
            for (int i=0;i<purchases.size();i++) {
                Purchase purchase=purchases.get(i);
                // Unacknowledged purchases are consumed so the product can be bought again.
                // Success is reported only after consumption succeeds, carrying the purchase for
                // server verification.
                if(purchase.isAcknowledged()==false){
                    ConsumeParams consumeParams=ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    bill.consumeAsync(
                            consumeParams,
                            new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult consumeResult, @NonNull String purchaseToken) {
                                    if(consumeResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                        Log.e("订单状态改变","验证支付订单");
                                        payCallBack.successCallback(purchase);
                                    }else{
                                        payCallBack.errorCallback("历史订单消耗失败");
                                    }

                                }
                            }
                    );
                }else{
                    // A purchase that is already acknowledged is reported as an error and is not
                    // consumed.
                    payCallBack.errorCallback("历史订单消耗失败");
                }
            }

        }else{
            payCallBack.errorCallback("购买失败");
        }
    }
}
