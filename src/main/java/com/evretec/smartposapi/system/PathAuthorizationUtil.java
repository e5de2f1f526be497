/*
 * Grants temporary full permissions (mode 777) to a file or folder under /data/data and later puts
 * back its earlier mode. authorFile checks and normalizes the path, sets the
 * persist.sys.root_access property to 1, records the target's current mode by parsing `ls -l`
 * output into octal digits, then runs chmod through ShellMonitor. The path, name and saved mode
 * live in instance fields of the object getInstance hands out, so restAuthor must follow
 * authorFile to restore the mode and set the property back to 0. A second authorFile before
 * restAuthor overwrites the saved mode.
 */
package com.evretec.smartposapi.system;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

/**
 * 文件增加读写执行权限
 */
public class PathAuthorizationUtil {
    private static final String TAG = "PathAuthorizationUtil";
    /**
     * Created lazily by getInstance; the saved path, name and mode below belong to this object.
     */
    public static PathAuthorizationUtil authorizationUtil;
    public final static int CODE_SUCCESS = 0;
    public final static int ERRCODE_ARGUMENT_ERROR = -1;
    public final static int ERRCODE_AUTHOR_FAILD = -2;
    public final static int ERRCODE_EXCEPTION = -4;
    private String tempParentPath = "";
    private String tempFileName = "";
    private String temOriPermission = "";

    public static PathAuthorizationUtil getInstance() {
        if (authorizationUtil == null) {
            authorizationUtil = new PathAuthorizationUtil();
        }
        return authorizationUtil;
    }

    /**
     * 功能：授权某个文件或文件夹
     * 参数：parentPath：父路径，例如/data/data/com.evretec.smartposdemo/files，或者data/data/com.evretec.smartposdemo/files/
     *      fileName：文件或者文件夹名
     *
     **/
    public int authorFile(String parentPath, String fileName){
        Log.d(TAG,"authorFile() parentPath:"+parentPath+"  fileName:"+fileName);
        if( TextUtils.isEmpty(parentPath)||TextUtils.isEmpty(fileName)){
            Log.e(TAG,"传入的文件参数有无");
            return ERRCODE_ARGUMENT_ERROR;
        }
        // A relative form such as "data/data/pkg/files" becomes "/data/data/pkg/files" before the
        // prefix check.
        if(!parentPath.startsWith("/")){
            parentPath = "/"+parentPath;
        }
        if(!parentPath.startsWith("/data/data/")){
            Log.e(TAG,"parentPath路径不合法："+ parentPath+",请确定路径以‘/data/data/’开头");
            return ERRCODE_ARGUMENT_ERROR;
        }
        // Whole ".." segments are refused so a path like /data/data/../system cannot pass the
        // prefix check and still point elsewhere.
        if(hasParentSegment(parentPath) || hasParentSegment(fileName)){
            Log.e(TAG,"路径不合法，不能包含‘..’： parentPath:"+parentPath+"  fileName:"+fileName);
            return ERRCODE_ARGUMENT_ERROR;
        }
        // Saved before chmod runs, so restAuthor has them even when chmod reports failure.
        tempParentPath = parentPath;
        tempFileName = fileName;
        boolean result = true;
        try {
            SystemProperties.set("persist.sys.root_access", "1");
            // Null when the name is not found in the listing, and then restAuthor has no mode to
            // restore.
            temOriPermission = getFilePermission(parentPath,fileName);
            Log.d(TAG,"get oriPermission:"+temOriPermission);
            // Quoting the joined path keeps spaces and shell characters inside one argument; the
            // newline ends the command.
            String cmd = "chmod 777 "+ shellQuote(parentPath +"/"+fileName)+"\n";
            result = ShellMonitor.executeCmd(cmd);
            Log.d(TAG,cmd+" 结果："+result);
        }catch(Exception e){
            Log.e(TAG,"author failed:"+e.toString());
            e.printStackTrace();
            return ERRCODE_EXCEPTION;
        }
        if(!result){
            return ERRCODE_AUTHOR_FAILD;
        }
        return CODE_SUCCESS;
    }

    /**
     *  恢复操作
     * */
    public boolean restAuthor(){
        Log.d(TAG,"restAuthor() temOriPermission:"+temOriPermission+"  tempParentPath:"+tempParentPath+"  tempFileName:"+tempFileName);
        boolean result = false;

        try{
            // Restores only when a mode, a parent path and a name were all recorded.
            if(!(StringUtil.isEmpty(temOriPermission) || StringUtil.isEmpty(tempParentPath) ||StringUtil.isEmpty(tempFileName))){
                String cmd = "chmod "+ temOriPermission + " "+ shellQuote(tempParentPath +"/"+tempFileName)+"\n";
                result = ShellMonitor.executeCmd(cmd);
                Log.d(TAG,cmd+" 结果："+result);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"restAuthor failed:"+e.toString());
        }
        // Runs whether or not the restore worked, so the property is switched off and the saved
        // state is cleared.
        try{
            Log.d(TAG,"还原权限");
            SystemProperties.set("persist.sys.root_access", "0");
            temOriPermission = "";
            tempParentPath = "";
            tempFileName = "";
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }


    /**
     *  ls  查找某个文件目录的权限
     * */
    private String getFilePermission(final String parentPath, final String fileName) {
        String permission = null;
        try {
            String content = ShellMonitor.executeCmdArr("cd "+shellQuote(parentPath)+ " && ls -l");
            String[] lines = content.split("\n");
            if (lines != null && lines.length != 0) {
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    // A regular entry ends with " name", while a symlink shows " name -> target",
                    // so both forms are matched.
                    if(line.endsWith(" "+fileName) || line.contains(" "+fileName+" -> ")){
                        Log.d(TAG,"contains fileName:"+fileName);
                        // Skips the type character: "drwxr-x--x" gives "rwxr-x--x", which converts
                        // to "751".
                        permission = line.substring(1, 10);
                        permission = changePermissionStr(permission);
                        break;
                    }
                }
                if(permission == null){
                    Log.e(TAG,"file==  parentPath:"+parentPath+" fileName:"+fileName+"  not found!!!");
                }

            }
        } catch (Exception e) {
            Log.e(TAG,"getFilePermission error:"+e.toString());
            e.printStackTrace();
        }
        return permission;
    }

    /**
     *  r,w,x 转数字
     * */
    private String changePermissionStr(String permissionStr){
        // Anything shorter than three rwx triples yields null, and no mode is recorded.
        if(StringUtil.isEmpty(permissionStr)||permissionStr.length()<9){
            return null;
        }
        return permissionStrToNum(permissionStr.substring(0,3)) + permissionStrToNum(permissionStr.substring(3,6)) + permissionStrToNum(permissionStr.substring(6,9));
    }
    /**
     * Any character other than '-' counts as set, so "r-x" gives 4+1=5, and an 's' or 't' in the
     * third place counts as x.
     */
    private String permissionStrToNum(String permissionStr){
        String num = "";
        int result = 0;
        if(!"-".equals(permissionStr.substring(0,1))){
            result += 4;
        }
        if(!"-".equals(permissionStr.substring(1,2))){
            result += 2;
        }
        if(!"-".equals(permissionStr.substring(2,3))){
            result += 1;
        }
        num = result+"";
        return num;
    }

    /**
     *  将参数包成单引号字符串，避免被 shell 解释
     * */
    private static String shellQuote(String value){
        // Each inner quote closes, escapes and reopens the string: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     *  判断路径中是否含有上级目录 ".."
     * */
    private static boolean hasParentSegment(String path){
        // Only whole segments match, so a name like "a..b" is allowed.
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

}
