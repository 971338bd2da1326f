/*
 * Reads one channel's release entry from a version-1 manifest and rejects any out-of-range field.
 * verifyFile then checks a downloaded file's length and SHA-256 against the entry. verifyIdentity
 * compares the package's own details with the entry and with the installed app, and newerThan
 * decides whether an entry is worth offering.
 */
package si.torrodex.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class UpdateRelease{
 final String packageName,versionName,url,sha256,notes;final long versionCode,size;final int minSdk;
 /**
  * A missing channel or field throws from JSONObject. versionName must have 2 to 4 numeric parts,
  * for example 1.2.3. size must be at most 104857600 bytes, minSdk must be 21 to 100, sha256 must
  * be 64 lowercase hex digits and notes at most 1000 characters, with missing notes read as "".
  */
 UpdateRelease(JSONObject root,String channel,String installedPackage)throws Exception{if(root.getInt("version")!=1)throw new Exception("版本清单格式无效");JSONObject value=root.getJSONObject("releases").getJSONObject(channel);packageName=value.getString("packageName");versionName=value.getString("versionName");url=value.getString("url");sha256=value.getString("sha256");versionCode=value.getLong("versionCode");size=value.getLong("size");minSdk=value.getInt("minSdk");notes=value.optString("notes","");if(!packageName.equals(installedPackage)||!versionName.matches("[0-9]+(?:\\.[0-9]+){1,3}")||versionCode<=0||size<=0||size>100L*1024*1024||minSdk<21||minSdk>100||!sha256.matches("[a-f0-9]{64}")||notes.length()>1_000)throw new Exception("版本清单校验失败");if(!safeUrl(url))throw new Exception("更新地址不受支持");}
 /**
  * Accepts only https on one fixed host, on the default or 443 port, with no user info, query or
  * fragment. The path must be /downloads/<name>.apk or .json. A parse failure returns false.
  */
 static boolean safeUrl(String value){try{URI uri=new URI(value);return"https".equals(uri.getScheme())&&"updates.example".equals(uri.getHost())&&(uri.getPort()==-1||uri.getPort()==443)&&uri.getUserInfo()==null&&uri.getRawQuery()==null&&uri.getFragment()==null&&uri.getPath().matches("/downloads/[a-zA-Z0-9._-]+\\.(?:apk|json)");}catch(Exception e){return false;}}
 /**
  * Checking the length first avoids hashing a file of the wrong size. The digest becomes lowercase
  * two-digit hex so it can match the manifest string exactly.
  */
 void verifyFile(File file)throws Exception{if(file.length()!=size)throw new IOException("更新包长度不符");MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=new FileInputStream(file)){byte[] buffer=new byte[64*1024];int count;while((count=input.read(buffer))!=-1)digest.update(buffer,0,count);}StringBuilder value=new StringBuilder();for(byte b:digest.digest())value.append(String.format(Locale.ROOT,"%02x",b&255));if(!value.toString().equals(sha256))throw new IOException("更新包哈希不符");}
 /**
  * Every check must pass: the code must equal the manifest and exceed installedCode, and minSdk
  * must match and be at most targetSdk. archive must be non-empty and equal installed.
  */
 void verifyIdentity(String installedPackage,long code,String version,int min,int targetSdk,long installedCode,Set<String>archive,Set<String>installed)throws Exception{if(!packageName.equals(installedPackage)||code!=versionCode||code<=installedCode||!versionName.equals(version)||min!=minSdk||min>targetSdk||archive.isEmpty()||!archive.equals(installed))throw new IOException("更新包身份、版本或签名不符，未安装");}
 /**
  * With versionCode 12 and minSdk 24, installed code 11 and targetSdk 23 give false, because
  * minSdk is above targetSdk.
  */
 boolean newerThan(long code,int targetSdk){return versionCode>code&&minSdk<=targetSdk;}
}
