package com.VelleNex.EastShushanSpecial;

interface IDownloadService {
    int StartDownLoadUrl(String strUrl, String strFileSavePath, String strFileSaveName, String strVersion, String strMd5);
}
