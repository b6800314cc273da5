/*
 * Callback interface that receives a fastjson JSONObject through its single action method.
 */
package work.cpan.tv;

import com.alibaba.fastjson.JSONObject;

public interface Action {

    void action(JSONObject json);

}
