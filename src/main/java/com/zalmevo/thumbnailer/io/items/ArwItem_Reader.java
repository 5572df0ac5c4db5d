/*
 * Opens an ARW raw file as TIFF, walks its image file directories and fills an ImageInfo with
 * size, camera, exposure, maker-note and GPS fields, then obtains a thumbnail bitmap. The
 * constructor calls Read only when the file exists. Read checks the header, then for each
 * directory fills one list with ReadIFD and hands that list to a Parse method. Order matters: IFD0
 * yields the EXIF offset, IFD1 the small-JPEG location and EXIF the maker-note offset, so each
 * directory must be parsed before the next one is read. Callers then poll isValid, GetThumb and
 * GetImageInfo.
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

public class ArwItem_Reader extends BinaryFile
{
	
	//Info
	protected ImageInfo iInfo = new ImageInfo();
	
	//Lists containing IFDEntries
	public List<IFDEntry> lst_ifd0 = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifd1 = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdsub = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdexif = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdmaker = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdpreview = new ArrayList<IFDEntry>();
	
	//valid ?
	protected boolean valid = false;
	/**
	 * Stays null when neither the small nor the large preview could be loaded.
	 */
	protected Bitmap thumb = null;
	
	protected String tmpPath;
	
	
	/**
	 * If the file is missing nothing is read, so isValid stays false and GetThumb returns null;
	 * overwrite is only passed on to the preview calls.
	 */
	public ArwItem_Reader(String file, String tmp, boolean overwrite)
	{
		super(file);
		tmpPath = tmp;
		
		//Set ItemType and tmpPath to Image
		iInfo.ItemType = FileItemType.ARW;
		iInfo.TmpPath = tmpPath;
		iInfo.OrigFullFilename = file;
		File f = new File(iInfo.OrigFullFilename);
		if (f.exists())
		{
			iInfo.OrigFilename = f.getName();				
			Read(overwrite);
		}
	}
	
	private void Read(boolean overwrite)
	{
		// Try-with-resources closes the reader on every path; any exception lands in the empty
		// catch, leaving valid false and skipping the remaining steps.
		try (RandomAccessFile rd = new RandomAccessFile(iInfo.OrigFullFilename, "r"))
		{
			
			//Read Header
			if (ReadTIFFHeader(rd))
			{
								
				//IFD0
				ReadIFD(rd, iInfo.Offset_IFD0, lst_ifd0, iInfo.Endian_Main);
				// ReadIFD leaves the file pointer just past the last entry, where TIFF stores the
				// 4-byte offset of the next directory; it must be read here, before ParseIFD0
				// seeks elsewhere.
				iInfo.Offset_IFD1 = Read_Int32(rd, iInfo.Endian_Main);
				ParseIFD0(rd);
				
				//IFD1
				ReadIFD(rd, iInfo.Offset_IFD1, lst_ifd1, iInfo.Endian_Main);
				// The link after IFD1 is stored in Offset_IFDSUB0, replacing any value ParseIFD0
				// took from tag 0x014a.
				iInfo.Offset_IFDSUB0 = Read_Int32(rd, iInfo.Endian_Main);
				ParseIFD1(rd);
				
				//IFD EXIF
				ReadIFD(rd, iInfo.Offset_IFDEXIF, lst_ifdexif, iInfo.Endian_Main);
				ParseIFDExif(rd);
				
				//IFD MAKER
				ReadIFD(rd, iInfo.Offset_IFDMAKER, lst_ifdmaker, iInfo.Endian_Main);
				ParseIFDMaker(rd);
				
				//Thumbnail
				if (iInfo.JpegSmall_Length > 0 && iInfo.JpegSmall_Offset > 0)
				{
					Bitmap bmp = iInfo.GetSmallPreviewImage(rd, overwrite);
					if (bmp != null)
					{
						thumb = bmp;
					}
				}
				else
				{
					Bitmap bmp = iInfo.GetLargePreviewImage(overwrite, 8);
					if (bmp != null)
					{
						// Target size is fixed and not aspect-preserving: a 6000x4000 preview is
						// landscape and becomes 160x120, while a square one falls to 120x160.
						if (bmp.getWidth() > bmp.getHeight())
							thumb = Bitmap.createScaledBitmap(bmp, 160, 120, false);
						else
							thumb = Bitmap.createScaledBitmap(bmp, 120, 160, false);
						bmp.recycle();

						// If fileonly is DSC01.ARW this gives TmpPath/dsc01.s.jp_; lower-casing
						// first lets the replace also match an upper-case extension.
						String newFilePath = iInfo.TmpPath + "/" + fileonly.toLowerCase().replace(".arw", ".s.jp_");
	
						// An exception while writing jumps past valid = true, so the item is
						// reported invalid even though thumb is already set.
						try (BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newFilePath)))
						{
							thumb.compress(Bitmap.CompressFormat.JPEG, 90, wr);
						}
					}
				}
				// Reached only when the header checks passed and nothing escaped; the Parse
				// methods catch their own errors, so a file with no usable thumbnail still counts
				// as valid.
				valid = true;
			}
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * The entry count is a 16-bit value at offset, followed by that many entries read back to
	 * back. A failure stops reading but keeps entries already added, and the list is appended to,
	 * never cleared.
	 */
	private void ReadIFD(RandomAccessFile rd, long offset, List<IFDEntry> list, Endian e)
	{
		//go to offset and read needed data
		//fill list
		try
		{
			//go to offset
			rd.seek(offset);
			
			//read num entries
			int numEntries = (int)Read_Int16(rd, e);
			
			for(int i = 0; i < numEntries; i++)
			{
				list.add(Read_IFDEntry(rd, e));
			}
	
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Null when no preview could be loaded.
	 */
	public Bitmap GetThumb()
	{
		return thumb;
	}
	
	public ImageInfo GetImageInfo()
	{
		return iInfo;
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	

	
	/**
	 * Accepts only files whose first two bytes choose the byte order ("II" little, anything else
	 * big), whose next 16-bit value is 42 and whose first-directory offset is 8; on any mismatch
	 * the reader is closed and false returned.
	 */
	private boolean ReadTIFFHeader(RandomAccessFile rd)
	{
		try
		{
			//Determine Endian from byte 0-2
			String endian = Read_String(rd, 2, Endian.LITTLE);
			iInfo.Endian_Main = endian.equals("II") ? Endian.LITTLE : Endian.BIG;
			if (iInfo.Endian_Main.equals(Endian.UNKNOWN))
				rd.close();
			
			//read 42
			else if (Read_Int16(rd, iInfo.Endian_Main) != 42)
				rd.close();
			
			//read 8
			else if (Read_Int32(rd, iInfo.Endian_Main) != 8)
				rd.close();
			
			else
			{
				// IFD0 starts at byte 8 here, since any other offset was rejected above.
				iInfo.Offset_IFD0 = 8l;
				
				//skip the following word
				Read_String(rd, 2, iInfo.Endian_Main);
				
				//read thumb info
				int byte1 = (int)Read_Int8(rd, iInfo.Endian_Main);
				int byte2 = (int)Read_Int8(rd, iInfo.Endian_Main);
				int ifdOffset = (int)Read_Int32(rd, iInfo.Endian_Main);
				
				return true;
			}
		}
		catch(Exception ex)
		{}
		
		return false;
	}
	
	private void ParseIFD0(RandomAccessFile rd)
	{
		try
		{
			// For short and long tags GetPointer holds the value itself; for strings it is a file
			// offset and GetDataLength the byte count. One exception ends the loop, so tags after
			// a bad entry stay unset.
			for(int i = 0; i < lst_ifd0.size(); i++)
			{
				//Fill imageInfo from Entries ;-)
				IFDEntry ifdE = lst_ifd0.get(i);
				switch (ifdE.GetTagID())
				{
				//0x0100 = Image Width
				//IFDUInt16
				case 0x0100:
					iInfo.ImageWidth = (int)ifdE.GetPointer();
					break;
				//0x0101 = Image Height
				//IFDUInt16
				case 0x0101:
					iInfo.ImageHeight = (int)ifdE.GetPointer();
					break;
				//0x010f = Camera Maker
				//IFDString
				case 0x010f:
					// pos and len are declared in this case and reused by later cases, which Java
					// allows because the whole switch shares one scope.
					long pos = ifdE.GetPointer();
					long len = ifdE.GetDataLength();
					rd.seek(pos);
					iInfo.CameraMaker = Read_String(rd, (int) len, iInfo.Endian_Main);
					break;
				//0x0110 = Camera Model
				//IFDString
				case 0x0110:
					pos = ifdE.GetPointer();
					len = ifdE.GetDataLength();
					rd.seek(pos);
					iInfo.CameraModel = Read_String(rd, (int) len, iInfo.Endian_Main);
					break;
				//0x0112 = Orientation
				//IFDUInt16
				case 0x0112:
					iInfo.Orientation = (int)ifdE.GetPointer();
					break;
				//0x9003 = Capture Date
				//IFDString
				case 0x9003:
					pos = ifdE.GetPointer();
					len = ifdE.GetDataLength();
					rd.seek(pos);
					iInfo.CaptureDate = Read_String(rd, (int) len, iInfo.Endian_Main);
					break;
				//0x014a = IFD0 Sub Offset
				//IFD Offset
				case 0x014a:
					// The tag points to an array of offsets; only its first 4-byte value is kept.
					rd.seek(ifdE.GetPointer());
					iInfo.Offset_IFDSUB0 = Read_Int32(rd, iInfo.Endian_Main);
					break;
					
				//0x8769 = Offset for IFD EXIF
				//ONLY Long Type
				case 0x8769:
					iInfo.Offset_IFDEXIF = ifdE.GetPointer();
					break;
				//0x8825 = GPS Info
				//IFD Offset
				case 0x8825:
					// ReadGPS moves the file pointer, which does not disturb later cases because
					// each one that reads the file seeks first.
					ReadGPS(rd, ifdE.GetPointer());
					break;
				//0x0201 = Large JPEG Offset
				//ONLY Long Type
				case 0x0201:
					iInfo.JpegLarge_Offset = ifdE.GetPointer();
					break;
				//0x0202 = Large JPEG Length
				//ONLY Long Type
				case 0x0202:
					iInfo.JpegLarge_Length = ifdE.GetPointer();
					break;
				default: break;
				}
			}
		}
		catch(Exception ex)
		{}
	}
	
	private void ParseIFDExif(RandomAccessFile rd)
	{	
		try
		{
			// Runs after ParseIFD0, so its width, height and capture date overwrite IFD0's; within
			// EXIF, whichever of 0x0100/0xA002 comes later in the list wins.
			for(int i = 0; i < lst_ifdexif.size(); i++)
			{
				IFDEntry ifdE = lst_ifdexif.get(i);
				Rational64 fnum;
				Rational64 exp;
				Rational64 expB;
				Rational64 focL;
				
				
				switch (ifdE.GetTagID())
				{
				//0x0100 = Image Width
				//IFDUInt16
				case 0x0100:
					iInfo.ImageWidth = (int)ifdE.GetPointer();
					break;
				//0x0101 = Image Height
				//IFDUInt16
				case 0x0101:
					iInfo.ImageHeight = (int)ifdE.GetPointer();
					break;
				//0x8827 = ISO
				//IFDUInt16
				case 0x8827:
					iInfo.ISO = (int)ifdE.GetPointer();
					break;
				//0x9003 = Capture Date
				//IFDString
				case 0x9003:
					rd.seek(ifdE.GetPointer());
					iInfo.CaptureDate = Read_String(rd, (int)ifdE.GetDataLength(), iInfo.Endian_Main);
					break;
				//0x829A = Exposure Time
				//IFDURational
				case 0x829A:
					// Rationals live out of line: seek to the offset, then one read yields
					// numerator and denominator, stored in separate fields.
					rd.seek(ifdE.GetPointer());
					exp = Read_Rational64(rd, iInfo.Endian_Main);
					iInfo.ExposureTime_Deno = exp.GetDeno();
					iInfo.ExposureTime_Num = exp.GetNum();
					break;
				//0x829D = F-Number
				//IFDURational
				case 0x829D:
					rd.seek(ifdE.GetPointer());
					fnum = Read_Rational64(rd, iInfo.Endian_Main);
					iInfo.FNumber_Deno = fnum.GetDeno();
					iInfo.FNumber_Num = fnum.GetNum();
					break;
				//0x8822 = Exposure Program
				//values above 0xffff are taken from the upper 16 bits
				case 0x8822:
					// A SHORT held in the 4-byte value field can sit in the upper half: 0x00020000
					// exceeds 0xffff and gives 2, while 0x0003 stays 3.
					iInfo.ExposureProgram = (int)ifdE.GetPointer() > 0xffff ? (int)ifdE.GetPointer() >> 16 : (int)ifdE.GetPointer();
					break;
					
				//0x9204 = Exposure Bias Value
				//IFDSRATIONAL
				case 0x9204:
					rd.seek(ifdE.GetPointer());
					expB = Read_SRational64(rd, iInfo.Endian_Main);
					iInfo.ExposureBias_Deno = expB.GetDeno();
					iInfo.ExposureBias_Num = expB.GetNum();
					break;
				//0x9209 = Flash
				//IFD UInt16
				case 0x9209:
					iInfo.Flash = (int)ifdE.GetPointer();
					break;
					
				//0x920a = Focal Length
				//IFDSRATIONAL
				case 0x920a:
					rd.seek(ifdE.GetPointer());
					focL = Read_SRational64(rd, iInfo.Endian_Main);
					iInfo.FocalLength_Deno = focL.GetDeno();
					iInfo.FocalLength_Num = focL.GetNum();
					break;
				
				//0x927c = Maker Note Section
				//IFD Offset
				case 0x927c:
					// Only the offset is kept; Read parses the maker note after this method
					// returns.
					iInfo.Offset_IFDMAKER = ifdE.GetPointer();
					break;
					
				//0x9286 = Comment
				//IFDSTRING
				case 0x9286:
					rd.seek(ifdE.GetPointer());
					iInfo.Comment = Read_String(rd, (int)ifdE.GetDataLength(), iInfo.Endian_Main);
					break;
					
					
				//0xA002 = Image Width
				//IFDUInt16
				case 0xA002:
					iInfo.ImageWidth = (int)ifdE.GetPointer();
					break;
				//0xA003 = Image Height
				//IFDUInt16
				case 0xA003:
					iInfo.ImageHeight = (int)ifdE.GetPointer();
					break;
				default: break;
				}
			}
		}
		catch(Exception ex)
		{}
	}
	
	private void ParseIFDMaker(RandomAccessFile rd)
	{
		try
		{
			for(int i = 0; i < lst_ifdmaker.size(); i++)
			{
				IFDEntry ifdE = lst_ifdmaker.get(i);
				switch (ifdE.GetTagID())
				{
				//0x0001 = Camera Settings
				//Pointer + n*SHORTS
				case 0x0001:
					rd.seek(ifdE.GetPointer());
					// GetDataLength is used as the count of 16-bit values; every index is read,
					// including unused ones, so the stream stays aligned and index k is the k-th
					// value.
					for(int k = 0; k < (int)ifdE.GetDataLength(); k++)
					{
						//6,23,24 are unsigned
						//else Int16_SIGNED
						int b = (k == 6 || k == 23 || k == 24) ?  (int)Read_Int16(rd, iInfo.Endian_Main) : (int)Read_SInt16(rd, iInfo.Endian_Main);
						switch (k)
						{
						case 3: iInfo.ImageQuality = b; break;
						case 7: iInfo.FocusMode = b; break;
						case 10: iInfo.ImageSize = b; break;
						case 11: iInfo.EasyMode = b; break;
						case 17: iInfo.MeteringMode = b; break;
						case 19: iInfo.AFPoint = b; break;
						case 20: iInfo.CanonExposureMode = b; break;
						case 23: iInfo.LongFocal = b; break;
						case 24: iInfo.ShortFocal = b; break;
						case 34: iInfo.ImageStabilisation = b; break;
						default: break;
						}
					}
					break;
					
				//0x0004 = White Balance, Temperature, Focus Distance
				//Pointer + n*SHORTS
				case 0x0004:
					rd.seek(ifdE.GetPointer());
					for(int k = 0; k < (int)ifdE.GetDataLength(); k++)
					{
						//1,2,7 are Int16_SIGNED
						//else unsigned
						int b = (k == 7 || k == 2 || k == 1) ?  (int)Read_SInt16(rd, iInfo.Endian_Main) : (int)Read_Int16(rd, iInfo.Endian_Main);
						switch (k)
						{
						case 7: iInfo.WhiteBalance = b; break;
						case 12: iInfo.CameraTemperature = b; break;
						case 19: iInfo.FocusDistanceUpper = b; break;
						case 20: iInfo.FocusDistanceLower = b; break;
						default: break;
						}
					}
					break;
					
				//0x0009 = Owner
				//IFDSTRING
				case 0x0009:
					rd.seek(ifdE.GetPointer());
					iInfo.Owner = Read_String(rd, (int)ifdE.GetDataLength(), iInfo.Endian_Main);
					break;
					
				default: break;
				}
			}
		}
		catch(Exception ex)
		{}
	}
	
	private void ParseIFD1(RandomAccessFile rd)
	{
		// IFD1 values are taken inline from the entries, so there is no file access and no
		// exception handling.
		for(int i = 0; i < lst_ifd1.size(); i++)
		{
			IFDEntry ifdE = lst_ifd1.get(i);
			switch (ifdE.GetTagID())
			{
			//0x0201 = Small JPEG Thumb Offset
			//IFD Offset
			case 0x0201:
				iInfo.JpegSmall_Offset = ifdE.GetPointer();
				break;
			//0x0202 = Small JPEG Thumb Length
			//IFD Offset
			case 0x0202:
				iInfo.JpegSmall_Length = ifdE.GetPointer();
				break;
			default: break;
			}
		}
	}

	
	/**
	 * Reads the GPS directory into its own list, then formats latitude and longitude as
	 * degree-minute-second strings. Missing tags leave zeros and an empty reference, giving 0.0°
	 * 0.0' 0.0" followed by a space.
	 */
	private void ReadGPS(RandomAccessFile rd, long offset)
	{
		List<IFDEntry> gps = new ArrayList<IFDEntry>();
		try
		{
			//read to list
			rd.seek(offset);
			int numEntries = (int)Read_Int16(rd, iInfo.Endian_Main);
			for(int i = 0; i < numEntries; i++)
				gps.add(Read_IFDEntry(rd, iInfo.Endian_Main));
			String LatRef="", LonRef="";
			float Lat1=0,Lat2=0,Lat3=0,Lon1=0,Lon2=0,Lon3=0;
			for(int i = 0; i < gps.size(); i++)
			{
				IFDEntry ifdE = gps.get(i);
				switch (ifdE.GetTagID())
				{
					case 0x0001:
						// ASCII[2], inline in the entry
						LatRef = String.valueOf((char) (iInfo.Endian_Main == Endian.BIG ? ifdE.GetPointer() >>> 24 : ifdE.GetPointer() & 0xFF));
						break;
					case 0x0002:
						// Three rationals follow at the offset, each divided as floats: 52/1, 30/1
						// and 1234/100 give 52.0, 30.0 and 12.34, and a zero denominator yields
						// Infinity or NaN, not an exception.
						rd.seek(ifdE.GetPointer());
						Lat1 = (float)Read_Int32(rd, iInfo.Endian_Main);
						Lat1 /= (float)Read_Int32(rd, iInfo.Endian_Main);
						Lat2 = (float)Read_Int32(rd, iInfo.Endian_Main);
						Lat2 /= (float)Read_Int32(rd, iInfo.Endian_Main);
						Lat3 = (float)Read_Int32(rd, iInfo.Endian_Main);
						Lat3 /= (float)Read_Int32(rd, iInfo.Endian_Main);
						break;
					case 0x0003:
						LonRef = String.valueOf((char) (iInfo.Endian_Main == Endian.BIG ? ifdE.GetPointer() >>> 24 : ifdE.GetPointer() & 0xFF));
						break;
					case 0x0004:
						rd.seek((int)ifdE.GetPointer());
						Lon1 = (float)Read_Int32(rd, iInfo.Endian_Main);
						Lon1 /= (float)Read_Int32(rd, iInfo.Endian_Main);
						Lon2 = (float)Read_Int32(rd, iInfo.Endian_Main);
						Lon2 /= (float)Read_Int32(rd, iInfo.Endian_Main);
						Lon3 = (float)Read_Int32(rd, iInfo.Endian_Main);
						Lon3 /= (float)Read_Int32(rd, iInfo.Endian_Main);
						break;
				}
			}
			// With those numbers and reference N the latitude reads 52.0° 30.0' 12.34" N.
			iInfo.GPS_Latitude = String.valueOf(Lat1) + "° " + String.valueOf(Lat2) + "' " + String.valueOf(Lat3) + "\" " + LatRef;
			iInfo.GPS_Longitude = String.valueOf(Lon1) + "° " + String.valueOf(Lon2) + "' " + String.valueOf(Lon3) + "\" " + LonRef;
		}
		catch(Exception ex)
		{}
	}
	
}
