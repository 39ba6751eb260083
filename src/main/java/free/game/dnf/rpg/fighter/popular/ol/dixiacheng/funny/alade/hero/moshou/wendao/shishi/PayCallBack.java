/*
 * Billing outcome callback: an error message on failure, or the completed Purchase on success.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

import com.android.billingclient.api.Purchase;

public interface PayCallBack {
    void errorCallback(String error); // 支付失败回调
    void successCallback(Purchase purchase); // 支付成功回调函数
}
