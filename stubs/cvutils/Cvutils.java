/*
 * Stand-in for the Go library cvutils as gomobile binds it (its native part is absent here).
 * "setBaseDir" keeps the folder and answers success; any other command is handed to
 * SECVUtils.operateJava, as the Go side calls back into Java. A request that is not JSON throws,
 * as the bound library does with a Go error.
 */
package cvutils;

import com.se.cvutils.SECVUtils;

import org.json.JSONObject;

public abstract class Cvutils {
    private static String baseDir;

    public static String call(String req) throws Exception {
        JSONObject json = new JSONObject(req);
        if (json.getString("cmd").equals("setBaseDir")) {
            baseDir = json.getJSONArray("args").getString(0);
            return SECVUtils.reply("success", "", baseDir);
        }
        return SECVUtils.operateJava(req);
    }
}
