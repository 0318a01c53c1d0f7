/*
 * Logging facade offering the usual levels. Every method body is empty, so calls produce no output
 * and their arguments are ignored.
 */
package rensafen.service.utils;

public class RensaFenLog {

    public static final String LOGTAG = "RensaFenApp:";
    public static void v(String tag,String message){
    }
    public static void d(String tag,String message){
    }
    public static void e(String tag,String message){
    }public static void w(String tag,String message){
    }public static void i(String tag,String message){
    }
    public static void e(String tag,String message, Throwable t){
    }
}
