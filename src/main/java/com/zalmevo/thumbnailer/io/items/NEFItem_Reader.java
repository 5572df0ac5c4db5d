/*
 * Parses a Nikon NEF raw file as a TIFF structure to fill an ImageInfo with camera, exposure and
 * size data, and to produce a small thumbnail Bitmap. The constructor runs the whole read. Read
 * checks the TIFF header, then walks IFD0, its two sub-IFDs, the Exif IFD, the maker-note IFD and
 * the preview IFD in that order, because each Parse step stores in iInfo the offset the next
 * ReadIFD needs. Read and parse errors are caught and ignored, so results may be partial, and
 * isValid reports whether Read got through to its end.
 */
package com.zalmevo.thumbnailer.io.items;

import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.io.BinaryFile;
import com.zalmevo.thumbnailer.io.Endian;
import com.zalmevo.thumbnailer.raw.IFDEntry;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class NEFItem_Reader extends BinaryFile  {

	/**
	 * Result object, filled during construction and returned by GetImageInfo.
	 */
	protected ImageInfo iInfo;
	protected boolean valid;
	protected Bitmap thumb;
	protected String tmpPath;

	
	/**
	 * Raw entries of each directory, filled in Read's phase order and left public, so callers can
	 * inspect them after construction.
	 */
	public List<IFDEntry> lst_ifd0;
	public List<IFDEntry> lst_ifdsub0;
	public List<IFDEntry> lst_ifdsub1;
	public List<IFDEntry> lst_ifdexif;
	public List<IFDEntry> lst_ifdmaker;
	public List<IFDEntry> lst_ifdpreview;
	
	/**
	 * StripOffsets and StripByteCounts from IFD0, used as the small-JPEG location only when the
	 * maker notes give no preview IFD.
	 */
	protected int tmp_offset_small;
	protected int tmp_length_small;
	
	

	
	/**
	 * All parsing happens here; when the file does not exist nothing is read, valid stays false
	 * and GetThumb returns null.
	 */
	public NEFItem_Reader(String file, String tmp, boolean overwrite) {
		
		super(file);
		
		valid = false;
		
		iInfo = new ImageInfo();
		lst_ifd0 = new ArrayList<>();
		lst_ifdsub0 = new ArrayList<>();
		lst_ifdsub1 = new ArrayList<>();
		lst_ifdexif = new ArrayList<>();
		lst_ifdmaker = new ArrayList<>();
		lst_ifdpreview = new ArrayList<>();
		
		thumb = null;
		tmp_offset_small = 0;
		tmp_length_small = 0;
		
		tmpPath = tmp;
		iInfo.ItemType = FileItemType.NEF;
		iInfo.TmpPath = tmpPath;
		iInfo.OrigFullFilename = file;

		File f = new File(iInfo.OrigFullFilename);
		if (f.exists()) {
			iInfo.OrigFilename = f.getName();
			Read(overwrite);
		}
		
	}
	
	public Bitmap GetThumb() {
		return this.thumb;
	}
	
	public ImageInfo GetImageInfo() {
		return this.iInfo;
	}
	
	public boolean isValid() {
		return valid;
	}
	

	/**
	 * Reads the byte-order mark ("II" gives little endian, anything else big endian), checks for
	 * the TIFF magic number 42 and stores the 32-bit IFD0 offset; returns false on any other value
	 * or on an I/O error.
	 */
	private boolean ReadTIFFHeader(RandomAccessFile rd) {

		boolean ok = false;
		String endian = "";
		
		try {
			
			endian = this.Read_String(rd, 2, Endian.LITTLE);
			iInfo.Endian_Main = endian.equals("II") ? Endian.LITTLE : Endian.BIG;
			
			if(!iInfo.Endian_Main.equals(Endian.UNKNOWN)) {
				long val = this.Read_Int16(rd, iInfo.Endian_Main);
				if (val == 42) {
					iInfo.Offset_IFD0 = this.Read_Int32(rd, iInfo.Endian_Main);
					ok = true;
				}
				else {
					rd.close();
				}
			}
			else {
				rd.close();
			}
		} catch (Exception e) {
		}
		
		return ok;
	}
	
	/**
	 * Reads the 16-bit entry count at offset and appends that many entries to list; the next-IFD
	 * pointer after them is not read. On an I/O error the entries read so far stay in the list.
	 */
	private void ReadIFD(RandomAccessFile rd, long offset, List<IFDEntry> list, Endian e) {
		
		try {
			rd.seek(offset);

			int numEntries = (int)this.Read_Int16(rd, e);
			
			for (int i=0; i<numEntries; i++)
			{
				list.add(this.Read_IFDEntry(rd, e));	
			}
			
		} catch (Exception ex) {
		}

	}
	
	/**
	 * The maker note holds its own TIFF header 10 bytes in, and that header's byte-order mark sets
	 * Endian_Makernotes. After the 16-bit header value and the 32-bit offset, the entry count is
	 * read at once, so entries are taken from offset + 18.
	 */
	private void ReadIFDMAKER(RandomAccessFile rd, long offset, List<IFDEntry> list, Endian e) {
		
		try {
			
			rd.seek(offset);

			String signature = this.Read_String(rd, 6, e);
			rd.seek(offset + 10);
			
			String endian = this.Read_String(rd, 2, e);
			iInfo.Endian_Makernotes = endian.equals("II") ? Endian.LITTLE : Endian.BIG;
			
			if(iInfo.Endian_Main.equals(Endian.UNKNOWN)) {
				rd.close();
			}
			else {
				int header = (int)this.Read_Int16(rd, iInfo.Endian_Makernotes);

				int nextOffset = (int)this.Read_Int32(rd, iInfo.Endian_Makernotes);

				int numEntries = (int)this.Read_Int16(rd, iInfo.Endian_Makernotes);

				for (int i=0; i<numEntries; i++)
				{
					list.add(this.Read_IFDEntry(rd, iInfo.Endian_Makernotes));	
				}
			}
			
		} catch (Exception ex) {
		}

	}
	
	/**
	 * Opens the file once and passes the same RandomAccessFile to every step, so each step seeks
	 * before it reads.
	 */
	private void Read(boolean overwrite) {
		
		try (RandomAccessFile rd  = new RandomAccessFile(iInfo.OrigFullFilename, "r")) {
			
			String newFilePath = "";
			
			if (this.ReadTIFFHeader(rd)) {
				
				// Phase 1
				this.ReadIFD( rd, iInfo.Offset_IFD0, this.lst_ifd0, iInfo.Endian_Main);
				this.ParseIFD0(rd);	// Get some values and offsets
				
				// Phase 2
				this.ReadIFD( rd, iInfo.Offset_IFDSUB0, lst_ifdsub0, iInfo.Endian_Main);
				this.ParseIFDSub0(rd);
				
				// Phase 3
				if (iInfo.Offset_IFDSUB1 > 0) {
					this.ReadIFD( rd, iInfo.Offset_IFDSUB1, lst_ifdsub1, iInfo.Endian_Main);
					this.ParseIFDSub1(rd);
				}
				
				// Phase 4
				this.ReadIFD( rd, iInfo.Offset_IFDEXIF, lst_ifdexif, iInfo.Endian_Main);
				this.ParseIFDExif(rd);
				
				// Phase 5
				this.ReadIFDMAKER( rd, iInfo.Offset_IFDMAKER, lst_ifdmaker, iInfo.Endian_Main);
				this.ParseIFDMaker(rd);

				// Phase 6
				if (iInfo.Offset_IFDPREVIEW > 0) {
					// Preview-IFD entries are read with the maker-note byte order, not the main
					// one.
					this.ReadIFD(rd, iInfo.Offset_IFDPREVIEW, this.lst_ifdpreview, iInfo.Endian_Makernotes);
					this.ParseIFDPreview(rd);
				}
				else {
					// fallback if IFDPreview does not exist !!!
					iInfo.JpegSmall_Offset = tmp_offset_small;
					iInfo.JpegSmall_Length = tmp_length_small;
				}
				
				Bitmap bmp = null;
				
				// The small embedded JPEG is used directly only when both its offset and its
				// length are positive; otherwise the large preview is decoded, with 8 as the
				// argument, and scaled down.
				if (0L < iInfo.JpegSmall_Length && 0L < iInfo.JpegSmall_Offset) {
					bmp = iInfo.GetSmallPreviewImage(rd, overwrite);
					if (null != bmp) {
						this.thumb = bmp;
					}						
				}
				else {
					bmp = iInfo.GetLargePreviewImage(overwrite, 8);
					if (null != bmp) {
						
						// Landscape images become 160x120 and all others, square ones included,
						// 120x160, so the aspect ratio is only roughly kept.
						if (bmp.getWidth() > bmp.getHeight()) {
							this.thumb = Bitmap.createScaledBitmap(bmp, 160, 120, false);
						}
						else {
							this.thumb = Bitmap.createScaledBitmap(bmp, 120, 160, false);
						}
						// The full-size bitmap is released once the scaled copy exists.
						bmp.recycle();
						
						// The thumbnail is cached as a JPEG at quality 90 under the temp path; for
						// example, a fileonly of "DSC_0001.NEF" becomes "dsc_0001.s.jp_".
						newFilePath = iInfo.TmpPath + "/" + this.fileonly.toLowerCase().replace(".nef", ".s.jp_");
						try (BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newFilePath))) {
							this.thumb.compress(Bitmap.CompressFormat.JPEG, 90, wr);
						}
						
					}
				}

				// Reached only if nothing above threw, so valid also becomes true when no
				// thumbnail could be made.
				valid = true;
			}

		} catch (Exception e) {
		}
		
	}
	
	
	/**
	 * Make, Model and DateTimeOriginal are strings read at their data pointers. Strip offset,
	 * strip length, orientation and the Exif pointer are taken from the entry's value itself.
	 */
	private void ParseIFD0(RandomAccessFile rd) {
	
		try {
			
			for (int i=0; i<lst_ifd0.size(); i++) {
				
				IFDEntry ifdE = lst_ifd0.get(i);
				
				switch (ifdE.GetTagID()) {
					
					case 254: // 0x00fe
						break;
					
					case 255: // 0x00ff
						break;
					
					case 256: // 0x0100
						break;
					
					case 257: // 0x0101
						break;
					
					case 271: // 0x010f
						{
							long pos = ifdE.GetPointer();
							long len = ifdE.GetDataLength();
							rd.seek(pos);
							iInfo.CameraMaker = this.Read_String(rd, (int)len, iInfo.Endian_Main);
						} break;
						
					case 272: // 0x0110
						{
							long pos = ifdE.GetPointer();
							long len = ifdE.GetDataLength();
							rd.seek(pos);
							iInfo.CameraModel = this.Read_String(rd, (int)len, iInfo.Endian_Main);
						} break;
					
					case 273: // 0x0111
						tmp_offset_small = (int)ifdE.GetPointer();
						break;
					
					case 274: // 0x0112
						// The cast happens before the shift, so only the upper 16 bits of the
						// 32-bit value are kept; for example, 0x00010000 gives 1.
						iInfo.Orientation = (int)ifdE.GetPointer() >> 16;
						break;
						
					case 279: // 0x0117
						tmp_length_small = (int)ifdE.GetPointer();
						break;
										
					case 330: // 0x014a
						// Offsets of the two sub IFDs
						rd.seek(ifdE.GetPointer());
						
						// Both offsets are read as consecutive 32-bit values at the SubIFDs data
						// pointer; a zero second offset makes Read skip phase 3.
						iInfo.Offset_IFDSUB0 = this.Read_Int32(rd, iInfo.Endian_Main);
						iInfo.Offset_IFDSUB1 = this.Read_Int32(rd, iInfo.Endian_Main);
						
						break;
				
					case 34665: // 0x8769
						iInfo.Offset_IFDEXIF = ifdE.GetPointer();
						break;
						
					case 36867: // 0x9003
						{
							long pos = ifdE.GetPointer();
							long len = ifdE.GetDataLength();
							rd.seek(pos);
							iInfo.CaptureDate = this.Read_String(rd, (int)len, iInfo.Endian_Main);
						} break;
					
				}
			}
		} catch (Exception e) {
		}
	
	}
	
	/**
	 * Sub-IFD 0 supplies the position and byte length of the large embedded JPEG, both held
	 * directly in the entries' values.
	 */
	private void ParseIFDSub0(RandomAccessFile rd) {
		
		try {
			
			for (int i=0; i<lst_ifdsub0.size(); i++) {
				
				IFDEntry ifdE = lst_ifdsub0.get(i);
				
				switch (ifdE.GetTagID()) {
				
					case 0x0201:	// 513
						iInfo.JpegLarge_Offset = ifdE.GetPointer();
						break;
						
					case 0x0202:	// 514
						iInfo.JpegLarge_Length = ifdE.GetPointer();		
						break;
				
				}
			}
			
		} catch (Exception e) {
		}
		
	}

	/**
	 * Sub-IFD 1 supplies the image width and height, taken from the entry values.
	 */
	private void ParseIFDSub1(RandomAccessFile rd) {

		try {
			
			for (int i=0; i<lst_ifdsub1.size(); i++) {
				
				IFDEntry ifdE = lst_ifdsub1.get(i);
				
				switch (ifdE.GetTagID()) {
				
					case 256:	// 0x0100
						iInfo.ImageWidth = (int)ifdE.GetPointer();
						break;
					
					case 257:	// 0x0101
						iInfo.ImageHeight = (int)ifdE.GetPointer();
						break;
				
				}
				
			}
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Tags 0x9204 and 0x920a are read as signed rationals, the others as unsigned. Tags 0x8822,
	 * 0x8827 and 0x9209 keep the upper 16 bits, as with Orientation.
	 */
	private void ParseIFDExif(RandomAccessFile rd)  {
		
		try {

			for (int i=0; i<lst_ifdexif.size(); i++) {
				
				IFDEntry ifdE = lst_ifdexif.get(i);

				switch (ifdE.GetTagID()) {

					case 0x829a:	// 33434
						
						rd.seek(ifdE.GetPointer());
						Rational64 exp = this.Read_Rational64(rd, iInfo.Endian_Main);
						iInfo.ExposureTime_Deno = exp.GetDeno();
						iInfo.ExposureTime_Num = exp.GetNum();
						
						break;

					case 0x829d:	// 33437
						
						rd.seek(ifdE.GetPointer());
						Rational64 fnum = this.Read_Rational64(rd, iInfo.Endian_Main);
						iInfo.FNumber_Deno = fnum.GetDeno();
						iInfo.FNumber_Num = fnum.GetNum();
						
						break;

					case 0x8822:	// 34850
						iInfo.ExposureProgram = (int)ifdE.GetPointer() >> 16;
						break;

					case 0x8827:	// 34855
						iInfo.ISO = (int)ifdE.GetPointer() >> 16;
						break;

					case 0x9204:	// 37380
							rd.seek(ifdE.GetPointer());
							Rational64 expB = this.Read_SRational64(rd, iInfo.Endian_Main);
							iInfo.ExposureBias_Deno = expB.GetDeno();
							iInfo.ExposureBias_Num = expB.GetNum();
						break;

					case 0x9209:	// 37385
						iInfo.Flash = (int)ifdE.GetPointer() >> 16;
						break;

					case 0x920a:	// 37386
						
						rd.seek(ifdE.GetPointer());
						Rational64 focL = this.Read_SRational64(rd, iInfo.Endian_Main);
						iInfo.FocalLength_Deno = focL.GetDeno();
						iInfo.FocalLength_Num = focL.GetNum();
						
						break;
					
					case 0x927c:	// 37500
						// The MakerNote position; Read hands it to ReadIFDMAKER, and ParseIFDMaker
						// treats maker-note pointers as relative to this position plus 10.
						iInfo.Offset_IFDMAKER = ifdE.GetPointer();
						break;
					
					case 0x9286:	// 37510
						
						rd.seek(ifdE.GetPointer());
						
						iInfo.Comment = this.Read_String(rd, (int)ifdE.GetDataLength(), iInfo.Endian_Main);
						// Removes every occurrence of "ASCII", including any inside the comment
						// text itself.
						iInfo.Comment = iInfo.Comment.replace("ASCII", "");
						
						break;

				}
			}
		
		} catch (Exception e) {
		}
	
	}
	
	/**
	 * Maker-note pointers are relative to the embedded TIFF header, hence the added
	 * Offset_IFDMAKER + 10. With the maker note at 1000 and a 0x0011 value of 200, the preview IFD
	 * is read at 1210.
	 */
	private void ParseIFDMaker(RandomAccessFile rd) {
		
		try {

			for (int i=0; i<lst_ifdmaker.size(); i++) {
				
				IFDEntry ifdE = lst_ifdmaker.get(i);

				switch (ifdE.GetTagID()) {

					case 0x0005:
						rd.seek(ifdE.GetPointer() + iInfo.Offset_IFDMAKER+10);
						iInfo.Whitebalance_s = this.Read_String(rd, (int)ifdE.GetDataLength(), iInfo.Endian_Makernotes);
						break;
					
					case 0x0007:
						rd.seek(ifdE.GetPointer() + iInfo.Offset_IFDMAKER+10);
						iInfo.FocusMode_s = this.Read_String(rd, (int)ifdE.GetDataLength(), iInfo.Endian_Makernotes);
						break;
					
					case 0x0011:
						iInfo.Offset_IFDPREVIEW = ifdE.GetPointer() + iInfo.Offset_IFDMAKER + 10L; // + "Nikon" text in front of tiff header 
						break;
					
					default:
						break;

				}
			}
		
		} catch (Exception e) {
		}
		
	}
	
	private void ParseIFDPreview(RandomAccessFile rd) {

		try {

			// A list of more than 100 entries is skipped entirely, and in that case the IFD0 strip
			// values are not used as a fallback either.
			if (this.lst_ifdpreview.size() <= 100)
				for (int i=0; i<lst_ifdpreview.size(); i++) {
					
					IFDEntry ifdE = lst_ifdpreview.get(i);
	
					switch (ifdE.GetTagID()) {
	
						case 0x0201:	// 513
							// The offset is relative to the maker note's header, while the length
							// from 0x0202 is used as it stands.
							iInfo.JpegSmall_Offset = ifdE.GetPointer() + iInfo.Offset_IFDMAKER + 10L; // + "Nikon" text in front of tiff header;
							break;
							
						case 0x0202:	// 514
							iInfo.JpegSmall_Length = ifdE.GetPointer();		
							break;
	
					}
				}
			    
			
		} catch (Exception e) {
		}
		
	}
	
	
}
