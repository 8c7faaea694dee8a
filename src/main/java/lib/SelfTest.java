/*
 * Startup self-checks for the file system, the JVM and the network. Each returns true on success,
 * or logs a numbered failure tag at level 6 and returns false, so the log shows which step failed.
 * The file-system and JVM checks also log and rethrow unexpected exceptions, while the network
 * check turns them into false.
 */
package lib;

import java.io.File;

public class SelfTest {

	public static boolean testFileSystem() throws java.io.IOException{
		try{
			String path, s, t;
			path=FileOps.getCodeLocation(SelfTest.class);
			// a is never created: path/a/../b/c only exercises name resolution, and its canonical
			// form should collapse to the same file as path/b/./c.
			File a=new File(path,"a"),a_right,
			a1=new File(a,".."),b=new File(a1,"b"),c=new File(b,"c");
			a_right=new File(FileOps.join(File.separatorChar,new String[]{path,"b",".","c"}));
			s=c.getCanonicalPath();
			// The absolute path keeps the ".." segment, so it must differ from the canonical one;
			// equality means no resolution took place.
			if(s.equals(c.getAbsolutePath())){
				Log.log((byte)6,"testFile 1 fail",s,c.getAbsolutePath());
				return false;
			}
			if(!(t=c.getCanonicalPath()).equals(a_right.getCanonicalPath())){
				Log.log((byte)6,"testFile 2 fail",t,a_right.getCanonicalPath());
				return false;
			}
			// A path whose ".." leads out of c must not count as lying within c; the plain path
			// below c must.
			if(FileOps.isWithin(c,new File(FileOps.join(File.separatorChar,
				new String[]{path,"b","c","..","d"})),true)){
				Log.log((byte)6,"testFile 3 fail");
				return false;
			}
			if(!FileOps.isWithin(c,new File(FileOps.join(File.separatorChar,
				new String[]{path,"b","c","d"})),true)){
				Log.log((byte)6,"testFile 4 fail");
				return false;
			}
			// A nanoTime-based hex suffix gives a name unlikely to exist, which matters because
			// createNewFile returns false for an existing file.
			File tmp=new File(ConfigStore.getConfigDirectory(),
				".test_"+Long.toHexString(System.nanoTime()));
			if(!tmp.createNewFile()){
				Log.log((byte)6,"testFile 5 fail");
				return false;
			}
			long old=System.currentTimeMillis()-3600000L;
			if(!tmp.setLastModified(old)){
				tmp.delete();
				Log.log((byte)6,"testFile 6 fail");
				return false;
			}
			long l=tmp.lastModified();
			// Two seconds of slack either way allows for file systems that store modification
			// times coarsely.
			if(!ImageMath.inRange(l,old-2000L,old+2000L)){
				tmp.delete();
				Log.log((byte)6,"testFile 7 fail",old,tmp.lastModified(),old-l);
				return false;
			}
			if(!tmp.delete()){
				Log.log((byte)6,"testFile 8 fail");
				return false;
			}
			return true;
		}catch(Exception ioe){
			Log.log((byte)6,ioe,"testFile 0 fail");
			throw ioe;
		}
	}
	
	public static boolean testJvm() throws java.security.InvalidKeyException,
		java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException,
		javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException{
		try{
			try{
				// Loading through the bootstrap loader with initialization off only checks that
				// the core class exists.
				Class.forName("java.nio.channels.SelectionKey",false,null);
			}catch(ClassNotFoundException cnfe){
				Log.log((byte)6,cnfe,"testVM SelectionKey fail");
				return false;
			}
			
			try{
				Class.forName("java.util.concurrent.LinkedBlockingDeque",false,null);
			}catch(ClassNotFoundException cnfe){
				Log.log((byte)6,cnfe,"testVM LinkedBlockingDeque fail");
				return false;
			}

			try{
				Class.forName("java.util.concurrent.ConcurrentHashMap",false,null);
			}catch(ClassNotFoundException cnfe){
				Log.log((byte)6,cnfe,"testVM ConcurrentHashMap fail");
				return false;
			}

			try{
				// Eight zero bytes are hashed, and a zero result from mismatchRange is read as the
				// digest matching its input, which fails the check. UnsupportedEncodingException
				// serves only as a local signal caught just below.
				byte[] dummy=new byte[8],hash=DataUtils.computeDigest(dummy,"MD5");
				if(ImageScaler.mismatchRange(dummy,dummy.length,hash,hash.length)==0)
					throw new java.io.UnsupportedEncodingException();
			}catch(java.io.UnsupportedEncodingException uex){
				Log.log((byte)6,uex,"testVM MD5 fail");
				return false;
			}
		
			try{
				byte[] dummy=new byte[8], hash = DataUtils.computeDigest(dummy, "SHA-256");
				if(ImageScaler.mismatchRange(dummy,dummy.length,hash,hash.length)==0)
					throw new java.io.UnsupportedEncodingException();
			}catch(java.io.UnsupportedEncodingException uex){
				Log.log((byte)6,uex,"testVM SHA256 fail");
				return false;
			}

			try{
				// seed and checksum alias the original eight-byte array, and dummy is later
				// reassigned to the cipher output, so the comparison is plaintext against
				// ciphertext.
				byte[] dummy=new byte[8],seed=dummy,
				checksum=dummy;
				javax.crypto.KeyGenerator kg=javax.crypto.KeyGenerator.getInstance("AES");
				java.security.SecureRandom random=java.security.SecureRandom.getInstance("SHA1PRNG");
				random.setSeed(seed);
				kg.init(128,random);
				javax.crypto.SecretKey secret=kg.generateKey();
				javax.crypto.Cipher cipher=javax.crypto.Cipher.getInstance("AES");
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,secret);
				dummy=cipher.doFinal(dummy,0,8);
				if(ImageScaler.mismatchRange(checksum,checksum.length,dummy,dummy.length)==0)
					throw new java.io.UnsupportedEncodingException();
			}catch(java.io.UnsupportedEncodingException uex){
				Log.log((byte)6,uex,"testVM AES fail");
				return false;
			}
			return true;
		}catch(java.lang.Exception ex){
			Log.log((byte)6,ex,"testVM 0 fail");
			throw ex;
		}
	}

	public static boolean testNetwork(){
		String cs;
		Boolean b=false;
		try{
			// Success requires fetching a public RFC page and finding the phrase in the text after
			// its title tag; null text or any exception yields false.
			cs=HttpFetcher.fetchTextDefault("https://tools.ietf.org/html/rfc1918",null,null);
			if(null==cs){
				Log.log((byte)6,"testNetwork 1 fail");
				return false;
			}
			FilteredTokenReader h=new FilteredTokenReader(new CharSource(cs));
			try{
				h.skipTo("title");
				h.delegate.read();
				cs=h.delegate.getText();
				if(cs.contains("Private Internets"))b=true;
				else Log.log((byte)6,"testNetwork 2 fail");
			}finally{h.close();}
			return b;
		}catch(Exception ioe){
			Log.log((byte)6,"testNetwork 0 fail");
			return false;
		}
	}
	
}
