/*
 * Parses a Canon CR2 raw file while the object is being constructed. It checks the TIFF and CR2
 * headers, walks IFD0, IFD1, the Exif IFD and the maker-note IFD, and copies tag values into the
 * shared ImageInfo. Each IFD is first loaded into its public entry list by ReadIFD and then
 * interpreted by a Parse method. The order is fixed, because the offset of each later IFD is only
 * known after an earlier one has been parsed. The thumbnail comes from the small JPEG that IFD1
 * points at, or else is scaled down from the large preview and written to the temp folder.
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

public class CR2Item_Reader extends BinaryFile {
    /**
     * Filled in by every parse step and returned as is by GetImageInfo. Fields whose tags are
     * absent from the file keep their prior values.
     */
    protected ImageInfo iInfo = new ImageInfo();
    /**
     * Set only at the end of Read, once the header check has passed and no exception has escaped
     * the later steps. It stays false when the file does not exist.
     */
    protected boolean valid = false;
    /**
     * Stays null when neither the small embedded JPEG nor the large preview could be decoded.
     */
    protected Bitmap thumb = null;
    
    /**
     * Each list holds the raw entries of one directory in file order, as appended by ReadIFD. The
     * Parse methods only read these lists and never the file's entry table again.
     */
    public List<IFDEntry> lst_ifd0 = new ArrayList<IFDEntry>(); //0thIFD
    public List<IFDEntry> lst_ifd1 = new ArrayList<IFDEntry>(); //1stIFD
    public List<IFDEntry> lst_ifdsub = new ArrayList<IFDEntry>(); //SubIFD
    public List<IFDEntry> lst_ifdexif = new ArrayList<IFDEntry>(); //ExifIFD
    public List<IFDEntry> lst_ifdmaker = new ArrayList<IFDEntry>(); //MakerNoteIFD
    public List<IFDEntry> lst_ifdpreview = new ArrayList<IFDEntry>(); //PreviewImageIFD
    
    protected String tmpPath;
    
    /**
     * All reading happens inside the constructor, so the object is complete when it returns. For a
     * missing file only ItemType, TmpPath and OrigFullFilename are set, and isValid stays false.
     * The overwrite flag is passed on to the preview decoders.
     */
    public CR2Item_Reader(String file, String tmp, boolean overwrite){
        super(file);
        tmpPath = tmp;
        
        iInfo.ItemType = FileItemType.CR2;
        iInfo.TmpPath = tmpPath;

        // @ 1: init imageinfo
        iInfo.OrigFullFilename = file;
        File f = new File(iInfo.OrigFullFilename);
        if(f.exists()){
            iInfo.OrigFilename = f.getName();
            
            Read(overwrite);
        }        
    }

    
    /**
     * Every step shares one RandomAccessFile, and several depend on where the previous step left
     * the file pointer. Exceptions that escape to the catch are discarded, which leaves valid
     * false and thumb possibly null.
     */
    private void Read(boolean overwrite){
        try (RandomAccessFile rd = new RandomAccessFile(iInfo.OrigFullFilename, "r")) {
            
            if(ReadTIFFHeader(rd)){
                
                // 1. read Image File Directory : IFD0, the offset can be found in iInfo
                ReadIFD(rd, iInfo.Offset_IFD0, lst_ifd0, iInfo.Endian_Main);
                
                // 1b. the offset of the next IFD follows directly after the entries of IFD0
                iInfo.Offset_IFD1 = Read_Int32(rd, iInfo.Endian_Main);
                // The IFD1 offset has to be read before this call. ReadIFD leaves the pointer just
                // after the last IFD0 entry, and ParseIFD0 seeks elsewhere for strings, GPS data
                // and the sub-IFD.
                ParseIFD0(rd);
                
                // 2. read IFD1, which points to the small embedded JPEG
                ReadIFD(rd, iInfo.Offset_IFD1, lst_ifd1, iInfo.Endian_Main);
                // Read while the pointer still sits right after the IFD1 entries. This assignment
                // replaces any Offset_IFDSUB0 that ParseIFD0 took from tag 0x014A.
                iInfo.Offset_IFDSUB0 = Read_Int32(rd, iInfo.Endian_Main);
                ParseIFD1(rd);
                
                // 3. read the ExifIFD (offset for entries is available in IFD0)
                //    the MakerIFD offset is available in ExifIFD
                ReadIFD(rd, iInfo.Offset_IFDEXIF, lst_ifdexif, iInfo.Endian_Main);
                ParseIFDExif(rd);
                
                // Only meaningful after ParseIFDExif, because that is where Offset_IFDMAKER is
                // taken from tag 0x927C.
                ReadIFD(rd, iInfo.Offset_IFDMAKER, lst_ifdmaker, iInfo.Endian_Main);
                ParseIFDMaker(rd);
                
                // @ 2: jpg/thumbnail
                if(iInfo.JpegSmall_Length <= 0 || iInfo.JpegSmall_Offset <= 0){
                    // no preview exists, make your own
                    Bitmap bmp = iInfo.GetLargePreviewImage(overwrite, 8); //decode with sample factor 8
                    if(bmp!=null){
                        // Landscape sources become 160x120, while portrait and square ones become
                        // 120x160. For example, a 5184x3456 preview gives 160x120 and a 3456x3456
                        // one gives 120x160. The exact aspect ratio is not kept, and no filtering
                        // is applied.
                        if(bmp.getWidth()>bmp.getHeight()){
                            thumb = Bitmap.createScaledBitmap(bmp, 160, 120, false);
                        }else{
                            thumb = Bitmap.createScaledBitmap(bmp, 120, 160, false);
                        }
                        // free memory of larger bitmap
                        bmp.recycle();
                        
                        // @ 3: Thumbnailer: save thumbnail
                        String newFilePath = this.iInfo.TmpPath + "/" + this.fileonly.toLowerCase().replace(".cr2", ".s.jp_");
                        try (BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newFilePath))) {
                            // Written as JPEG at quality 90, and try-with-resources closes the
                            // stream. A write failure goes to the outer catch, so valid stays
                            // false even though thumb is already set.
                            thumb.compress(Bitmap.CompressFormat.JPEG, 90, wr);
                        }
                    }
                }else{
                    // Only reached when IFD1 gave a positive offset and a positive length. The
                    // file is still open here, so the preview is read through rd.
                    Bitmap bmp = iInfo.GetSmallPreviewImage(rd, overwrite);
                    if(bmp!=null){
                        thumb = bmp;
                    }
                }
                
                
                valid = true;
            }
        } catch (Exception ex) {ex.getMessage();}
    }
    
    /**
     * Leaves the file pointer just after the last entry read, and Read relies on that to fetch the
     * next-IFD offset. An exception part-way through keeps the entries already added and is
     * discarded, so the list can be partial.
     */
    private void ReadIFD(RandomAccessFile rd, long offset, List<IFDEntry> list, Endian e){
        IFDEntry ifdE;
        int i = 0;
        int numEntries = 0;
        try {
            // 1. go to offset -> reads 2bytes = number of IFDEntries
            rd.seek(offset);
            numEntries = (int) Read_Int16(rd, e);

            // 2. read n IFDEntries
            for(i=0; i < numEntries; i++){
                // read an IFD Entry
                ifdE = Read_IFDEntry(rd, e);
                
                // store the IFDEntry
                list.add(ifdE);
            }
        } catch (Exception ex) {}
    }
    
    public Bitmap GetThumb(){
        return thumb;
    }
    
    public ImageInfo GetImageInfo(){
        return iInfo;
    }
    
    public boolean isValid(){
        return valid;
    }
    

    /* TIFF header: 2byte byte order (II/MM), 2byte 42, 4byte IFD0 offset (16 for CR2),
       followed by the CR2 header: 2byte "CR", 1byte major and 1byte minor version,
       4byte raw IFD offset. The file is closed when the TIFF header does not match. */
    private boolean ReadTIFFHeader(RandomAccessFile rd){
        boolean result = false;
        try {
            // *read tiff header
            String endian = Read_String(rd, 2, Endian.LITTLE);
            // II selects little endian, and any other pair, including MM, selects big endian.
            iInfo.Endian_Main = (endian.equals("II") ? Endian.LITTLE : Endian.BIG);
            
            if(!iInfo.Endian_Main.equals(Endian.UNKNOWN)){
                if(Read_Int16(rd, iInfo.Endian_Main) == 42){//tiff sign
                    // Only the CR2 value 16 is accepted; any other IFD0 offset rejects the file.
                    if(Read_Int32(rd,iInfo.Endian_Main)==16){
                        iInfo.Offset_IFD0 = 16;
                        
                        // *Read CR2 header
                        if(Read_String(rd, 2, iInfo.Endian_Main).equals("CR")){
                            // These reads move the pointer past the rest of the CR2 header.
                            int majorVersionNr = (int) Read_Int8(rd, iInfo.Endian_Main);
                            int minorVersionNr = (int) Read_Int8(rd, iInfo.Endian_Main);
                            int rawIFDOffsetNr = (int) Read_Int32(rd, iInfo.Endian_Main);
                            
                            // header correct
                            result = true;
                        }
                    }else{
                        rd.close();
                    }
                }else{
                    rd.close();
                }
            }else{
                rd.close();
            }
        } catch (Exception ex) {}
        
        return result;
    }
    
    /**
     * Works only on the in-memory lst_ifd0, so seeking rd for strings, GPS or the sub-IFD does not
     * disturb the loop. Inline tags such as width, height and orientation take their value
     * straight from GetPointer. For string tags, GetPointer is the data offset and GetDataLength
     * the byte count. One try wraps the whole loop, so a failing entry stops all later ones.
     */
    private void ParseIFD0(RandomAccessFile rd){
        // parse the ifd entries of the IFD0!
        try {
            IFDEntry ifdE;
            int i=0;
            long pos=0, len=0;
            
            // read each entry
            for(i=0; i<lst_ifd0.size(); i++){
                ifdE = lst_ifd0.get(i);

                // store the data if necessary
                switch(ifdE.GetTagID()){
                    case 0x0100 :   // ImageWidth
                        iInfo.ImageWidth = (int) ifdE.GetPointer();
                        break;
                    case 0x0101 :   // ImageHeight
                        iInfo.ImageHeight = (int) ifdE.GetPointer();
                        break;
                    case 0x0112:   // Orientation    
                        iInfo.Orientation = (int) ifdE.GetPointer();
                        break;
                    case 0x0111:   // StripOffsets   
                        // this is the large jpeg, inside the same RAW file
                        iInfo.JpegLarge_Offset = ifdE.GetPointer();
                        break;
                    case 0x0117:   // StripByteCounts -> value    
                        // this is the length of the embedded jpeg
                        iInfo.JpegLarge_Length = ifdE.GetPointer();
                        break;
                    case 0x010F:    // camera maker
                        pos = ifdE.GetPointer();
                        len = ifdE.GetDataLength();
                        rd.seek(pos);
                        iInfo.CameraMaker = Read_String(rd, (int) len, iInfo.Endian_Main);
                        break;
                    case 0x0110:    // camera model
                        pos = ifdE.GetPointer();
                        len = ifdE.GetDataLength();
                        rd.seek(pos);
                        iInfo.CameraModel = Read_String(rd, (int) len, iInfo.Endian_Main);
                        break;
                    case 0x8769:   // TAG_Exif_IFD_Pointer    
                        // this is the ExifIFD
                        iInfo.Offset_IFDEXIF = ifdE.GetPointer();
                        break;
                    case 0x8825: // 34853 -> @ Offset > GPS IFD - jump, read GPS information
                        ReadGPS(rd, ifdE.GetPointer());
                        break;
                    case 0x014A: // 330    
                        // this is the SUB_IFD0
                        // jump to offset -> at pointer -> SUBIFD0offset
                        rd.seek(ifdE.GetPointer());
                        // The entry's value is the offset of a 4-byte offset, so one more read is
                        // needed to reach the sub-IFD itself.
                        iInfo.Offset_IFDSUB0 = Read_Int32(rd, iInfo.Endian_Main);
                        break;
                    case 0x9003: // DateTimeOriginal    
                        pos = ifdE.GetPointer();
                        len = ifdE.GetDataLength();
                        rd.seek(pos);
                        iInfo.CaptureDate = Read_String(rd, (int) len, iInfo.Endian_Main);
                        break;
                }
            }
        } catch (Exception ex) { }
    }
    
    /**
     * Runs after ParseIFD0, so width, height and capture date found here replace the IFD0 values.
     * Within this IFD, a later 0xA002 or 0xA003 entry likewise replaces an earlier 0x0100 or
     * 0x0101. Rational values are kept as separate numerator and denominator, with no division.
     */
    private void ParseIFDExif(RandomAccessFile rd){
        // parse the ifd entries of the ExifIFD!
        try {
            IFDEntry ifdE;
            int i=0;
            
            // read each entry
            for(i=0; i<lst_ifdexif.size(); i++){
                ifdE = lst_ifdexif.get(i);

                // store the data if necessary
                switch(ifdE.GetTagID()){
                    case 0x0100 : //    ImageWidth
                        iInfo.ImageWidth = (int) ifdE.GetPointer();
                        break;
                    case 0x0101 : //    ImageHeight
                        iInfo.ImageHeight = (int) ifdE.GetPointer();
                        break;
                    case 0x829A : //33434    
                        //Exposure time as a rational
                        rd.seek(ifdE.GetPointer());
                        // Exposure time and F-number are read as unsigned rationals, while focal
                        // length and exposure bias use the signed reader.
                        Rational64 rExp = Read_Rational64(rd, iInfo.Endian_Main);
                        iInfo.ExposureTime_Deno = rExp.GetDeno();
                        iInfo.ExposureTime_Num = rExp.GetNum();
                        break;
                    case 0x829D : //33437    
                        //F-number as a rational
                        rd.seek(ifdE.GetPointer());
                        Rational64 rFNum = Read_Rational64(rd, iInfo.Endian_Main);
                        iInfo.FNumber_Deno = rFNum.GetDeno();
                        iInfo.FNumber_Num = rFNum.GetNum();
                        break;
                    case 0x8822: //34850    
                        // exposure program; some cameras store the value in the upper 16 bits
                        iInfo.ExposureProgram = (int) ifdE.GetPointer() > 0xFFFF ? (int) ifdE.GetPointer() >> 16 : (int) ifdE.GetPointer();
                        break;
                    case 0x920a: //37386    
                        //Focal length, expressed in mm as a rational (numerator/denominator).
                        //*go to offset, read rational
                        rd.seek(ifdE.GetPointer());
                        Rational64 rFocal = Read_SRational64(rd, iInfo.Endian_Main);
                        iInfo.FocalLength_Deno = rFocal.GetDeno();
                        iInfo.FocalLength_Num = rFocal.GetNum();
                        break;
                    case 0x9000: //36864    
                        // ExifVersion, UNDEFINED[4], inline in the entry in file order
                        StringBuilder ver = new StringBuilder();
                        // The four bytes are taken from the 32-bit value in file order: from the
                        // top byte in big-endian files and from the low byte in little-endian
                        // ones. For example, a little-endian value 0x30333230 with shifts 0, 8, 16
                        // and 24 gives the characters 0, 2, 3 and 0, so ExifVersion becomes 0230.
                        for(int k=0; k < 4; k++) ver.append((char) (ifdE.GetPointer() >>> (iInfo.Endian_Main == Endian.BIG ? 24 - 8 * k : 8 * k) & 0xFF));
                        iInfo.ExifVersion = ver.toString();
                        break;
                    case 0x9003: //36867    
                        rd.seek(ifdE.GetPointer());
                        iInfo.CaptureDate = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Main);
                        break;
                    case 0x9204: //37380    
                        //exposure compensation; expressed as a signed rational
                        //*go to offset, read rational
                        rd.seek(ifdE.GetPointer());
                        Rational64 rExpB = Read_SRational64(rd, iInfo.Endian_Main);
                        iInfo.ExposureBias_Deno = rExpB.GetDeno();
                        iInfo.ExposureBias_Num = rExpB.GetNum();
                        break;
                    case 0x8827 : //34855    
                        //ISO speed rating
                        iInfo.ISO = (int) ifdE.GetPointer();
                        break;
                    case 0x9209: //37385    
                        // flash fired or not, etc
                        iInfo.Flash = (int) ifdE.GetPointer();
                        break;
                    case 0x927C://37500    
                        // MakerIFD offset
                        iInfo.Offset_IFDMAKER = ifdE.GetPointer();
                        break;
                    case 0x9286://37510    
                        // UserComment
                        rd.seek(ifdE.GetPointer());
                        iInfo.Comment = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Main);
                        break;
                    case 0xA002   : //Width    
                        iInfo.ImageWidth = (int) ifdE.GetPointer();
                        break;
                    case 0xA003 : //Height  
                        iInfo.ImageHeight = (int) ifdE.GetPointer();
                        break;
                    case 0xA430       : //    CameraOwnerName
                        rd.seek(ifdE.GetPointer());
                        // Only filled while Owner is still empty. ParseIFDMaker runs afterwards
                        // and overwrites Owner when maker tag 0x0009 is present.
                        if(iInfo.Owner.equals("")) iInfo.Owner = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Main);
                        break;
                    case 0xA431       : //    BodySerialNumber
                        rd.seek(ifdE.GetPointer());
                        iInfo.BodySerial = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Main);
                        break;
                    case 0xA434       : //    lensModel
                        rd.seek(ifdE.GetPointer());
                        iInfo.LensModel = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Main);
                        // A single leading double quote is removed.
                        if(iInfo.LensModel.startsWith("\"")) iInfo.LensModel = iInfo.LensModel.substring(1);
                        break;
                }
            }
        } catch (Exception ex) {}
    }
    
    /**
     * CameraSettings and ShotInfo are arrays of 16-bit values, and GetDataLength gives their
     * count. Every value is read in order, even those not stored, so the loop index b1 always
     * equals the array position. The inner case labels select positions, not tags.
     */
    private void ParseIFDMaker(RandomAccessFile rd){
        // parse the ifd entries of the MakerNoteIFD!
        try {
            IFDEntry ifdE;
            int i=0, b1=0, b2=0;
            
            // read each entry
            for(i=0; i<lst_ifdmaker.size(); i++){
                ifdE = lst_ifdmaker.get(i);

                // store the data if necessary
                switch(ifdE.GetTagID()){
                    case 0x0001         : //    CanonCameraSettings
                        rd.seek(ifdE.GetPointer());
                        for(b1=0; b1 < (int) ifdE.GetDataLength(); b1++){
                            // Positions 6, 23 and 24 are read unsigned and all others signed; 23
                            // and 24 are stored as the long and short focal lengths.
                            if(b1!=6 && b1!=23 && b1!=24){
                                b2 = (int) Read_SInt16(rd, iInfo.Endian_Main);                                
                            }else{
                                b2 = (int) Read_Int16(rd, iInfo.Endian_Main);//unsigned
                            }
                            switch(b1){
                                case 3://Image Quality
                                    iInfo.ImageQuality = b2;
                                    break;
                                case 7://focus mode
                                    iInfo.FocusMode = b2;
                                    break;
                                case 20://canon exposure mode
                                    iInfo.CanonExposureMode = b2;
                                    break;
                                case 10://picture size
                                    iInfo.ImageSize = b2;
                                    break;
                                case 11://Easy shooting mode 
                                    iInfo.EasyMode = b2;
                                    break;
                                case 17: //    Metering Mode
                                    iInfo.MeteringMode = b2;
                                    break;
                                case 19: //    AF point
                                    iInfo.AFPoint = b2;
                                    break;
                                case 23: //    LongFocalLength
                                    iInfo.LongFocal = b2;
                                    break;
                                case 24: //    ShortFocalLength
                                    iInfo.ShortFocal = b2;
                                    break;
                                case 34: //    Image stabilisation
                                    iInfo.ImageStabilisation = b2;
                                    break;
                            }
                        }
                        break;
                    case 0x0004: //    CanonShotInfo
                        rd.seek(ifdE.GetPointer());
                        for(b1=0; b1 < (int) ifdE.GetDataLength(); b1++){
                            // Positions 1, 2 and 7 are read signed, and the rest unsigned.
                            if(b1!=7 && b1!=2 && b1!=1){
                                b2 = (int) Read_Int16(rd, iInfo.Endian_Main);//unsigned
                            }else{
                                b2 = (int) Read_SInt16(rd, iInfo.Endian_Main);
                            }
                            switch(b1){
                                case 7: //    WhiteBalance
                                    iInfo.WhiteBalance = b2;
                                    break;
                                case 12: //    CameraTemperature
                                    iInfo.CameraTemperature = b2;
                                    break;
                                case 19: //    FocusDistanceUpper
                                    iInfo.FocusDistanceUpper = b2;
                                    break;
                                case 20: //    FocusDistanceLower
                                    iInfo.FocusDistanceLower = b2;
                                    break;
                            }
                        }
                        break;
                    case 0x0009             : //    Owner
                        rd.seek(ifdE.GetPointer());
                        // Overwrites any owner taken earlier from Exif tag 0xA430.
                        iInfo.Owner = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Main);
                        break;
                }
            }
        } catch (Exception e) { }
    }
    
    /**
     * Unlike the other parsers it neither seeks nor catches, since it only copies two inline
     * values. If either tag is missing, that field keeps its prior value. Read then falls back to
     * the large preview whenever the offset or length is not positive.
     */
    private void ParseIFD1(RandomAccessFile rd){
        // parse the ifd entries of the IFD1!
        IFDEntry ifdE;
        int i=0;

        // read each entry
        for(i=0; i<lst_ifd1.size(); i++){
            ifdE = lst_ifd1.get(i);

            // store the data if necessary
            switch(ifdE.GetTagID()){
                case 0x0201 : // JpegIFOffset 
                    // this is the small jpeg, presented by IFD1
                    iInfo.JpegSmall_Offset = ifdE.GetPointer();
                    break;
                case 0x0202: // JpegIFByteCount
                    iInfo.JpegSmall_Length = ifdE.GetPointer();
                    break;
            }
        }
    }   
    
    /**
     * The GPS IFD is first read into a local list and then interpreted. Both strings are built
     * even when the position tags are missing, giving 0.0° 0.0' 0.0" with an empty reference. An
     * exception before the end skips both assignments.
     */
    private void ReadGPS(RandomAccessFile rd, long offset){
        List<IFDEntry> gps = new ArrayList<IFDEntry>();
        IFDEntry ifdE;
        try {
            // 1. go to offset -> reads 2bytes = number of IFDEntries
            rd.seek(offset);
            int numEntries = (int) Read_Int16(rd, iInfo.Endian_Main);
        
            // 2. read n IFDEntries
            int i = 0;
            for(i=0; i< numEntries; i++){
                gps.add(Read_IFDEntry(rd, iInfo.Endian_Main));
            }
        
            // 3. translate to readable EXIF-gps
            String LatRef = "", LonRef = "";
            float Lat1=0, Lat2=0, Lat3=0, Lon1=0, Lon2=0, Lon3=0;

            for(i=0; i<gps.size(); i++){
                ifdE = gps.get(i);

                // store the data if necessary; the refs are ASCII[2], inline in the entry
                switch(ifdE.GetTagID()){
                    case 0x0001:  // GPS_LATREF    
                        // The reference letter is the first byte of the inline value: the top byte
                        // in big-endian files and the low byte in little-endian ones.
                        LatRef = String.valueOf((char) (iInfo.Endian_Main == Endian.BIG ? ifdE.GetPointer() >>> 24 : ifdE.GetPointer() & 0xFF));
                        break;
                    case 0x0002:  // 3r    GPS_LATITUDE    
                        rd.seek(ifdE.GetPointer());
                        // Each of the three components is a numerator divided by a denominator,
                        // read as consecutive 32-bit values from the entry's offset. The division
                        // is in float, so a zero denominator gives Infinity or NaN instead of an
                        // exception.
                        Lat1 = (float) Read_Int32(rd, iInfo.Endian_Main);
                        Lat1 = ((float)  (Lat1 / (float) Read_Int32(rd, iInfo.Endian_Main)));
                        Lat2 = (float) Read_Int32(rd, iInfo.Endian_Main);
                        Lat2 = ((float)  (Lat2 / (float) Read_Int32(rd, iInfo.Endian_Main)));
                        Lat3 = (float) Read_Int32(rd, iInfo.Endian_Main);
                        Lat3 = ((float)  (Lat3 / (float) Read_Int32(rd, iInfo.Endian_Main)));
                        break;
                    case 0x0003 : // GPS_LONGREF    
                        LonRef = String.valueOf((char) (iInfo.Endian_Main == Endian.BIG ? ifdE.GetPointer() >>> 24 : ifdE.GetPointer() & 0xFF));
                        break;
                    case 0x0004   : //3r    GPS_LONGITUDE    
                        rd.seek((int) ifdE.GetPointer());
                        Lon1 = (float) Read_Int32(rd, iInfo.Endian_Main);
                        Lon1 = ((float)  (Lon1 / (float) Read_Int32(rd, iInfo.Endian_Main)));
                        Lon2 = (float) Read_Int32(rd, iInfo.Endian_Main);
                        Lon2 = ((float)  (Lon2 / (float) Read_Int32(rd, iInfo.Endian_Main)));
                        Lon3 = (float) Read_Int32(rd, iInfo.Endian_Main);
                        Lon3 = ((float)  (Lon3 / (float) Read_Int32(rd, iInfo.Endian_Main)));
                        break;
                }
            }
            
            // For example, 48/1, 51/1 and 2400/100 with reference N give 48.0° 51.0' 24.0" N.
            iInfo.GPS_Latitude = String.valueOf(Lat1) + "\u00b0 " + String.valueOf(Lat2) + "' " + String.valueOf(Lat3) + "\" " + LatRef;
            iInfo.GPS_Longitude = String.valueOf(Lon1) + "\u00b0 " + String.valueOf(Lon2) + "' " + String.valueOf(Lon3) + "\" " + LonRef;
            
        } catch (Exception ex) { }
    }
}
