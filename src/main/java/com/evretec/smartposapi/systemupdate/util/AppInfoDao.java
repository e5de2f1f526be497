package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * The terminal's applications and drivers as the TMS client records them (table app_info).
 */
public interface AppInfoDao {

    AppInfo getByProgramId(String programId, String type);

    AppInfo getByProgramId(String programId);

    boolean isExistApp(String programid, String version);

    AppInfo getByPkgName(String pkgname, String type);

    List<AppInfo> getByPkgName(String pkgname);

    List<AppInfo> getByType(String type);

    List<AppInfo> get();

    boolean save(AppInfo app);

    boolean save(List<AppInfo> appinfoList);

    boolean update(AppInfo app);

    boolean update(List<AppInfo> appinfoList);

    boolean update(String programid, String type, AppInfo app);

    boolean updateParam(String programid, String type, String paramVersion);

    boolean updateVersion(String programid, String type, String version);

    boolean delete(AppInfo app);

    boolean delete(String programid, String type);

    boolean delete(List<AppInfo> appInfoList);

    boolean delete();

    boolean deleteByProgramId(String programId);

    boolean deleteByType(String type);
}
