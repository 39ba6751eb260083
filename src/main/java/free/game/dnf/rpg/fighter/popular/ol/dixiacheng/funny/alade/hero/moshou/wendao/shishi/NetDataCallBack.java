/*
 * Success-only callback for InitController.getGameServer; MainActivity ignores its time argument.
 */
package free.game.dnf.rpg.fighter.popular.ol.dixiacheng.funny.alade.hero.moshou.wendao.shishi;

public interface NetDataCallBack {
    void successCallback(String response, long time);
}
