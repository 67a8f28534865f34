/*
 * Defines negative int result codes grouped by subsystem. Each group has a *_START base, and each
 * code is that base minus a small offset, so the hundred a code falls in tells its group. COMM is
 * at -6527000; PB, CMD, IB, WPS, VSS, VFS, PWST, DVD and PHOTO run from -6528000 down to -6528800
 * in steps of 100. JAVA_EXCEPTION stands alone at -6526000.
 */
package com.telverel.wps;

public class Error
{
  /**
   * CMD codes count down from its base, for example CMD_TIMEOUT = -6528100 - 1 = -6528101 and
   * CMD_GET_VIDEO_DUR = -6528105.
   */
  public static final int        CMD_ERROR_START		= -6528100;
  public static final int      CMD_TIMEOUT		    = (CMD_ERROR_START -  1);
  public static final int      CMD_ROLL_TIMEOUT   = (CMD_ERROR_START -  2);
  public static final int      CMD_GET_VIDEO_POS  = (CMD_ERROR_START -  3);
  public static final int      CMD_NO_SOCK_INIT   = (CMD_ERROR_START -  4);
  public static final int      CMD_GET_VIDEO_DUR  = (CMD_ERROR_START -  5);

  /**
   * IB offsets are declared out of order (5, 2, 3, 1, 6), and offset 4 is not taken in this class;
   * only the offset sets the value, not the line order.
   */
  public static final int        IB_ERROR_START		= -6528200;
  public static final int        IB_CANT_LOAD_JPG	  = (IB_ERROR_START -  5);
  public static final int        IB_START_SCR_CAP		= (IB_ERROR_START -  2);
  public static final int        IB_EXHAUSTED_SEND	= (IB_ERROR_START -  3);
  public static final int        IB_OPEN_SCR_CAP		= (IB_ERROR_START -  1);
  public static final int        IB_OPEN_JPGRD       = (IB_ERROR_START -  6);

  /**
   * PB takes offsets 1, 2 and 6 here and 4 and 5 further down; offset 3 is not taken in this
   * class, so PB_CONN_HANDSHAKE is -6528006.
   */
  public static final int        PB_ERROR_START		 = -6528000;
  public static final int      PB_NO_CONNECTION	   = (PB_ERROR_START	-  1);
  public static final int      PB_GRACE_CLOSED		 = (PB_ERROR_START	-  2);
  public static final int      PB_CONN_HANDSHAKE    = (PB_ERROR_START - 6);

  /**
   * WPS offsets reach 26 (WPS_FILE_NOT_EXIST = -6528326) and are spread over several blocks in no
   * order, with 11 and 12 not taken. Check the whole group before adding a code, and keep any
   * offset under 100 so it cannot reach the VSS band at -6528400.
   */
  public static final int        WPS_ERROR_START		 = -6528300;
  public static final int    WPS_DEVICE_OCCUPIED	   = (WPS_ERROR_START - 2);
  public static final int    WPS_LOGIN_REJECTED	   = (WPS_ERROR_START - 1);
  public static final int    WPS_ALREADY_LOGIN	    = (WPS_ERROR_START - 17);
  public static final int      WPS_PLAY_VIDEO		= (WPS_ERROR_START - 4);
  public static final int      WPS_STOP_PLAY_IMAGE	= (WPS_ERROR_START - 3);
  public static final int    WPS_STOP_VIDEO		  = (WPS_ERROR_START - 7);
  public static final int      WPS_PAUSE_VIDEO		= (WPS_ERROR_START - 8);
  public static final int    WPS_SET_VIDEO_VOL		= (WPS_ERROR_START - 9);
  public static final int      WPS_OPEN_VIDEO_FILE	= (WPS_ERROR_START - 13);
  public static final int      WPS_CONVERT_VOFFSET	= (WPS_ERROR_START - 15);
  public static final int      WPS_BACKUP_ACCEL    = (WPS_ERROR_START - 19);

  /**
   * These WPS codes continue the same base; for example WPS_CHANGE_VALUE = -6528300 - 21 =
   * -6528321.
   */
  public static final int      WPS_SET_DISPLAY		  = (WPS_ERROR_START - 20);
  public static final int      WPS_CHANGE_VALUE		= (WPS_ERROR_START - 21);
  public static final int      WPS_CONFERENCE_MODE	= (WPS_ERROR_START - 16);
  public static final int    WPS_CREATE_LOG_FILE	= (WPS_ERROR_START - 22);
  public static final int      WPS_HIDE_SCREEN     = (WPS_ERROR_START - 18);

  /**
   * These WPS codes use offsets that lie between those of the blocks above, such as 10 for
   * -6528310.
   */
  public static final int    WPS_SEEK_VIDEO		= (WPS_ERROR_START - 10);
  public static final int    WPS_VFILE_HEADER	= (WPS_ERROR_START - 14);
  public static final int      WPS_NO_VPORT_FOUND	= (WPS_ERROR_START - 5);
  public static final int      WPS_DISCONNECTED	  = (WPS_ERROR_START - 6);

  public static final int      WPS_CANT_ENCODE_JPG = (WPS_ERROR_START - 24);
  public static final int      WPS_PLAY_VIDEO_BUSY = (WPS_ERROR_START - 23);
  public static final int      WPS_DEV_CANT_DECODE_JPG = (WPS_ERROR_START - 25);
  public static final int    WPS_FILE_NOT_EXIST   = (WPS_ERROR_START - 26);

  /**
   * VFS sits numerically below VSS (-6528500 against -6528400) although it is declared first.
   */
  public static final int        VFS_ERROR_START	 = -6528500;
  public static final int      VFS_PWSINIT			= (VFS_ERROR_START - 1);
  public static final int      VFS_SHUTDOWN	      = (VFS_ERROR_START - 2);
  public static final int      VFS_REGISTER       = (VFS_ERROR_START - 3);
  public static final int      VFS_DEREGISTER	    = (VFS_ERROR_START - 4);
  public static final int      VFS_SVR_NOT_RUNNING	= (VFS_ERROR_START - 5);
  public static final int      VFS_MULTI_INSTANCE	= (VFS_ERROR_START - 6);

  /**
   * VSS offsets are 1, 2, 3, 5 and 6, so VSS_STARTEX is -6528406.
   */
  public static final int        VSS_ERROR_START		  = -6528400;
  public static final int      VSS_Z2TV_NOT_INSTALL = (VSS_ERROR_START - 1);
  public static final int      VSS_NO_START_FUNC	  = (VSS_ERROR_START - 2);
  public static final int      VSS_NO_STOP_FUNC		= (VSS_ERROR_START - 3);
  public static final int      VSS_NO_STARTEX_FUNC  = (VSS_ERROR_START - 5);
  public static final int      VSS_STARTEX          = (VSS_ERROR_START - 6);

  public static final int        PWST_ERROR_START   = -6528600;
  public static final int       PWST_REGISTER       = (PWST_ERROR_START - 1);
  public static final int       PWST_DEREGISTER     = (PWST_ERROR_START - 2);
  public static final int       PWST_NOT_ENABLED    = (PWST_ERROR_START - 3);
  public static final int       PWST_LIB_NOT_FOUND  = (PWST_ERROR_START - 4);

  /**
   * PHOTO, at -6528800, is the lowest base and is declared before DVD at -6528700.
   */
  public static final int        PHOTO_ERROR_START  = -6528800;
  public static final int     PHOTO_CANT_DECODE     = (PHOTO_ERROR_START - 1);

  public static final int        DVD_ERROR_START    = -6528700;
  public static final int     DVD_INVALID_PARAM     = (DVD_ERROR_START - 1);
  public static final int     DVD_NO_NEXT_VOB       = (DVD_ERROR_START - 2);
  public static final int     DVD_PARSING_ERROR     = (DVD_ERROR_START - 3);

  /**
   * The COMM base lies 1000 above PB rather than in the hundred-step run, so its codes fall
   * between -6527001 and -6527007.
   */
  public static final int        COMM_ERROR_START      = -6527000;
  public static final int      COMM_CREATE_OBJECT      = (COMM_ERROR_START - 1);
  public static final int      COMM_REENTRY            = (COMM_ERROR_START - 2);
  public static final int      COMM_OUT_OF_MEM         = (COMM_ERROR_START - 3);
  public static final int      COMM_INIT_OBJECT        = (COMM_ERROR_START - 4);
  public static final int      COMM_PROTO_TOO_OLD      = (COMM_ERROR_START - 5);
  public static final int      COMM_INVALID_LICENSE    = (COMM_ERROR_START - 6);
  public static final int      COMM_INVALID_RECEIVER   = (COMM_ERROR_START - 7);

  /**
   * These codes belong to the PB band even though they are declared here: -6528004 and -6528005.
   */
  public static final int        PB_EMPTY_PORTNO_VEC   = (PB_ERROR_START - 4);
  public static final int        PB_NET_THREAD_BUSY    = (PB_ERROR_START - 5);

  /**
   * A single code with no offsets, above every band, so no subsystem code can equal it.
   */
  static final public int JAVA_EXCEPTION = -6526000;
}
