/*
 * Outcome callback for InitController.requestPostData; MainActivity moves both branches onto the
 * UI thread.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

public interface PostDataCallBack {
    // 错误回调函数
    void errorCallBack(String error);
    // 请求数据回调函数
    void successCallback(String data);
}
