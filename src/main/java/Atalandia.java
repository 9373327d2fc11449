/*
 * Runs the game as a MIDlet: on the first start it consults the launch-count trial check and,
 * unless that returns true, shows a single GameScreen. It also keeps one high score as a 4-byte
 * big-endian int in record 1 of the "gladsave" record store. It unpacks image sets from resource
 * files whose header and offsets are little-endian ints. The constructor sets the static instance,
 * which destroyApp uses.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Atalandia extends MIDlet {
	private GameScreen screen;
	/**
	 * Static, so the trial check runs only on the first startApp call, and later calls after a
	 * pause go straight to startGame.
	 */
	private static boolean isMasTrialStarted = false;
	
	public static Atalandia instance;
	
	public Atalandia() {
		instance = this;
	}
	
	protected void startApp()
		 	throws MIDletStateChangeException
	{
		if(!isMasTrialStarted){
			isMasTrialStarted = true;
			// A true result leaves startApp without creating or showing the game screen.
			if(TrialOnLaunches.expirationOnLaunches(this)){
				return;
			}
			TrialOnLaunches.setIsCheckedExpiration();
		}
		startGame();
	}
	

	public void pauseApp() { 
	}

	public void destroyApp(
			boolean unconditional) {
		instance.notifyDestroyed();
	}

	public void startGame() {
		// A resume after pauseApp shows the running game again.
		if(screen == null){
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent( screen );
	}
	
	public void saveScore(int score){
		ByteArrayOutputStream bo=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(bo);
        try {
			dos.writeInt(score);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] scoreBytes = bo.toByteArray();
		
		RecordStore rstore = null;
		try{
	    	rstore = RecordStore.openRecordStore("gladsave", true);
	    	if(rstore.getNumRecords() == 0){
	    		rstore.addRecord(scoreBytes,0,scoreBytes.length);
	    	}else{
	    		// Relies on the first record added to a new store getting ID 1, as the record
	    		// store API assigns.
	    		rstore.setRecord(1,scoreBytes,0,scoreBytes.length);
	    	}
	    	rstore.closeRecordStore();
		}catch(RecordStoreException rse){
			rse.printStackTrace();
			// A failed write still closes the store it opened.
			if(rstore != null){
				try{
					rstore.closeRecordStore();
				}catch(RecordStoreException e){
				}
			}
		}
		
		scoreBytes = null;
		
		try {
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dos = null;
		
		try {
			bo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bo = null;		
	}
	
	public int loadScore(){
		byte[] record = null;
    	RecordStore rstore = null;
    	try{
	        // Passing false makes a missing store throw, and the empty catch turns that into -1,
	        // the same result as an empty store.
	        rstore = RecordStore.openRecordStore("gladsave", false );
	        if(rstore.getNumRecords() != 0){
	            record = rstore.getRecord(1);
	        }
	        rstore.closeRecordStore();
    	}catch(Exception e){
    		
    	}
    	if(record==null){
    		return -1;
    	}
    	ByteArrayInputStream bi=new ByteArrayInputStream(record);
        DataInputStream dis=new DataInputStream(bi);
        int score = -1;
		try {
			score = dis.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			bi.close();
		} catch (IOException e) {
		}
    	return score;
	}
	
	private int readLittleEndianInt(InputStream b) throws Exception {
		byte[] tmp = new byte[4];
		new DataInputStream(b).readFully(tmp);
		// Masking each byte with 0xFF stops sign extension; bytes 0x10 0x01 0x00 0x00 give 16 +
		// 256 = 272.
		return (tmp[0] & 0xFF) + ((tmp[1] & 0xFF) << 8) + ((tmp[2] & 0xFF) << 16) + ((tmp[3] & 0xFF) << 24);
	}

	// Resource layout: image count, offset table, then the image data blocks
	protected Image[] loadImages(String url) {
		int count;
		Image[] images;
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream(url);
			// The header holds one less than the number of offsets, so a header of 3 gives count
			// 4, four offsets and three images.
			count = readLittleEndianInt(stream) + 1;
			images = new Image[count];
			int offsets[] = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = readLittleEndianInt(stream);
			}
			// Blocks are read back to back after the table, and the offsets only set each block's
			// length, so the last array slot stays null.
			for (int i = 0; i < count - 1; i++) {
				byte b[] = new byte[offsets[i + 1] - offsets[i]];
				// A block that fails leaves its slot null, and the loop goes on.
				try{
					new DataInputStream(stream).readFully(b);
					images[i] = Image.createImage(b, 0, b.length);
				}catch (Exception e) {
				}
			}
		} catch (Exception _ex) {
			// Any failure reading the header or the table discards the whole set.
			return null;
		} finally{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			stream = null;
		}
		return images;
	}
}
