/*
 * Loads a widget from a record store and exposes it to scripts as a ScriptValue. Record 1 holds a
 * count and key/value string pairs that become properties, record 2 a count and file names pushed
 * as elements, and file i lives in record i + 3. Named settings come from a second store whose
 * name is "wsettings." plus the store name after its first seven characters, and each setting
 * keeps its record id in flags so later setSetting and removeSetting calls can update or delete
 * that record. callNamed dispatches script calls onto these methods, and getProperty adds computed
 * properties and falls back to settings.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class WidgetInfo extends ScriptValue
{
	/**
	 * Name of the widget's record store; readFile and computeTotalStorage reopen it by this name.
	 */
	private String storeName;
	public ScriptValue data;
	/**
	 * Setting name to MediaSettings; stays null only when the protected constructor is used, which
	 * turns the setting methods into no-ops.
	 */
	private Hashtable settings;
	public NodeBuilder widget;
	public Image miniView;
	
	protected WidgetInfo()
	{
	}
	
	public WidgetInfo( String recordStoreName )
	{
		storeName = recordStoreName;
		
		RecordStore recStore = null;
		try {
			recStore = RecordStore.openRecordStore( recordStoreName, false );
			byte[] data = recStore.getRecord( 1 );
			ByteDataInput in = new ByteDataInput( data );
			// Both lists start with a signed two-byte count read by readShort.
			short listcount = in.readShort();
			properties = new Hashtable( listcount );
			for ( int i = 0; i < listcount; i++ ) {
				String key = WebUtil.readCharString( in );
				String valueStr = WebUtil.readCharString( in );
				properties.put( key, new ScriptValue( valueStr ) );
			}
			// widget.id holds the store name, and setSetting and removeSetting derive the settings
			// store from it.
			properties.put( "widget.id", new ScriptValue( recordStoreName ) );
			
			// A missing widget.info.id makes toString throw NullPointerException, which reaches
			// the catch below and is rethrown.
			String widgetInfoId = properties.get( "widget.info.id" ).toString();
			Object periodicUrl = properties.get( "widget.periodic.url" );
			if ( periodicUrl != null )
				properties.put( "widget.periodic.url", new ScriptValue( "widget://" + widgetInfoId + "/" + periodicUrl.toString() ) );
			
			data = recStore.getRecord( 2 );
			in = new ByteDataInput( data );
			listcount = in.readShort();
			// File names are pushed in order, so element i matches record i + 3 as readFile
			// expects.
			ensureCapacity( listcount );
			for ( int i = 0; i < listcount; i++ )
				push( new ScriptValue( WebUtil.readCharString( in ) ) );
		} catch ( Exception ex ) {
			// checked record store and read errors reach the caller unchanged
			throw WidgetInfo.<RuntimeException>rethrowUnchecked( ex );
		} finally {
			if ( recStore != null ) {
				try {
					recStore.closeRecordStore();
				} catch ( Exception ignored ) { }
			}
		}
		
		settings = new Hashtable();
		// substring(7) drops the first seven characters of the store name; a name shorter than
		// that throws StringIndexOutOfBoundsException.
		String settingsId = "wsettings." + recordStoreName.substring( 7 );
		
		RecordEnumeration recEnum = null;
		try {
			// Opened without creating, so a widget with no settings store leaves the table empty
			// and the exception is ignored.
			recStore = RecordStore.openRecordStore( settingsId, false );
			
			recEnum = recStore.enumerateRecords( null, null, false ); 
			while ( recEnum.hasNextElement() ) {
				int recordId = recEnum.nextRecordId();
				byte[] data = recStore.getRecord( recordId );
				DataInput in = new ByteDataInput( data );
				MediaSettings ms = new MediaSettings();
				// The record id is kept in flags so setSetting can overwrite and removeSetting can
				// delete this exact record.
				ms.flags = recordId;
				ms.name = WebUtil.readCharString( in );
				ms.value = WebUtil.readCharString( in );
				try {
					// A width byte of 1 marks a record that also carries a kind byte and three
					// more strings.
					ms.width = in.readByte();
					if ( ms.width == 1 ) {
						ms.height = in.readByte();
						ms.type = WebUtil.readCharString( in );
						ms.source = WebUtil.readCharString( in );
						ms.target = WebUtil.readCharString( in );
					}
				} catch ( Exception ex ) {
					// A record cut short after its name and value gets defaults, using the name as
					// its description.
					ms.width = 1;
					ms.height = 0;
					ms.type = "";
					ms.source = ms.name;
					ms.target = "";
				}
				// A later record with the same name replaces the earlier one in the table.
				settings.put( ms.name, ms );
			}
		} catch ( Exception ignore ) {
		} finally {
			if ( recEnum != null ) {
				try {
					recEnum.destroy();
				} catch ( Exception ignored ) { }
			}
			if ( recStore != null ) {
				try {
					recStore.closeRecordStore();
				} catch ( Exception ignored ) { }
			}
		}
	}
	
	/**
	 * Reads the call's arguments from the "arguments" property; any exception inside a branch,
	 * such as a missing argument or a failed cast, becomes an "Invalid argument(s)"
	 * ValueException, and an unknown name becomes "Invalid method". Both are thrown through
	 * rethrowUnchecked because this method declares no exceptions.
	 */
	public final Value callNamed( BytecodeInterpreter _bi, String name, Value argValue )
	{
		try {
		    ScriptValue arguments = (ScriptValue) ( ( ScriptValue ) argValue ).getProperty( "arguments" );
		    
		    if ( "read".equals( name ) ) {
				String filename;
		        byte[] data;
		        
				filename = arguments.getElement( 0 ).toString();
		        
		        if ( ( data = readFile( filename ) ) == null )
		            return ScriptValue.NULL;
		        return new ScriptValue( data );
		    }
		    
		    if ( "setSetting".equals( name ) ) {
				String settingName, settingValue;
				
				settingName = arguments.getElement( 0 ).toString();
				settingValue = arguments.getElement( 1 ).toString();

				setSetting( settingName, settingValue );
				return ScriptValue.UNDEFINED;
		    }

		    if ( "getSetting".equals( name ) ) {
				String settingName, defaultValue = null, retrievedValue;
				
				settingName = arguments.getElement( 0 ).toString();
				// The default is used only when a second argument is given and is not NULL.
				if ( arguments.count() > 1 
						&& arguments.getElement( 1 ) != ScriptValue.NULL )
					defaultValue = arguments.getElement( 1 ).toString();

				retrievedValue = getSetting( settingName, defaultValue );
				// With no stored setting and no default the script gets NULL.
				if ( retrievedValue != null )
					return new ScriptValue( retrievedValue );
				return ScriptValue.NULL;
		    }
		    
		    if ( "removeSetting".equals( name ) ) {
				String settingName;
				
				settingName = arguments.getElement( 0 ).toString();

				removeSetting( settingName );
				return ScriptValue.UNDEFINED;
		    }
		    
		    if ( "invalidateMiniView".equals( name ) ) {
		    	miniView = null;
		    	( ( Canvas ) BrowserCanvas.getInstance() ).repaint();
				return ScriptValue.UNDEFINED;
		    }
		    
		    if ( "isActive".equals( name ) ) {
				// Compares by identity, so only this exact WidgetInfo instance counts as active.
				if ( BrowserCanvas.getInstance().getCurrentWidget() == this )
					return ScriptValue.TRUE;
				return ScriptValue.FALSE;
		    }
		    
		    if ( "getTotalStorage".equals( name ) ) {
				return new ScriptValue( computeTotalStorage() );
		    }
		} catch ( Exception ignore ) {
			throw WidgetInfo.<RuntimeException>rethrowUnchecked(
					new ValueException( "Invalid argument(s) for widget.widgetinfo: " + name ) );
		}
	    
		throw WidgetInfo.<RuntimeException>rethrowUnchecked(
				new ValueException( "Invalid method for widget.widgetinfo: " + name ) );
	}
	
	public final synchronized byte[] readFile( String filename )
	{
		byte[] data = null;
		if ( elements != null ) {
			// Scans from the last file name to the first, so with duplicate names the later entry
			// wins.
			for ( int i = length - 1; i >= 0; i-- ) {
				if ( elements[i].toString().equals( filename ) ) {
					int recordId = i + 2 + 1; // records 1 and 2 hold the properties and the file list; record ids start at 1
					RecordStore recStore = null;
					try {
						recStore = RecordStore.openRecordStore( storeName, false );
						data = recStore.getRecord( recordId );
						// The store is closed and set to null here so the finally block does not
						// close it a second time; any failure leaves data null.
						recStore.closeRecordStore();
						recStore = null;
					} catch ( Exception ignore ) {
					} finally {
						if ( recStore != null ) {
							try {
								recStore.closeRecordStore();
							} catch ( Exception ignored ) { }
						}
					}
					break;
				}
			}
		}
		return data;
	}
	
	public final Value getProperty( String name )
	{
		Value result;
		
		if ( "settings".equals( name ) ) {
			MediaSettings[] settings = null;
			
			int preferredCount;
			
			if ( this.settings != null && ( preferredCount = this.settings.size() ) > 0 ) {
				settings = new MediaSettings[preferredCount];
				int i = 0;
				for ( Enumeration e = this.settings.elements(); e.hasMoreElements(); )
					settings[i++] = ( MediaSettings ) e.nextElement();
				int numSettings = settings.length;
				int j;
				MediaSettings setting;
				
				// Insertion sort by name on the copied array, since the Hashtable enumerates in no
				// fixed order.
				for ( i = 1; i <= numSettings - 1; i++) {
					setting = settings[i];
					for ( j = i - 1; j >= 0 && settings[j].name.compareTo( setting.name ) > 0; j-- )
						settings[j + 1] = settings[j];
					settings[j + 1] = setting;
				}
			}
			
			result = new ScriptValue();
			if ( settings != null )
				for ( int i = 0; i < settings.length; i++ )
					if ( settings[i].width == 1 && settings[i].type != null ) {
						ScriptValue item = new ScriptValue();
						item.setProperty( "name", new ScriptValue( settings[i].name ) );
						item.setProperty( "value", new ScriptValue( settings[i].value ) );
						item.setProperty( "original", new ScriptValue( settings[i].type ) );
						item.setProperty( "access", new ScriptValue( "w" ) );
						// Kind 0 maps to text, 1 to numeric, 2 to form, and any other value falls
						// back to text.
						String typeStr = "text";
						switch ( settings[i].height ) {
							case 0: typeStr = "text"; break;
							case 1: typeStr = "numeric"; break;
							case 2: typeStr = "form"; break;
						}
						item.setProperty( "type", new ScriptValue( typeStr ) );
						item.setProperty( "description", new ScriptValue( settings[i].source ) );
						item.setProperty( "formContent", new ScriptValue( settings[i].target ) );
						( ( ScriptValue ) result ).setElement( 
								( ( ScriptValue ) result ).count(), item );
					}
		} else if ( "resolvedMaximizedUrl".equals( name ) ) {
			String url = super.getProperty( "widget.maximized.url" ).toString();
			if ( url.indexOf( "://" ) <= 0 ) {
				// relative URL, let's prepend the prefix
				if ( url.indexOf( '/' ) == 0 )
					url = "widget://" + super.getProperty( "widget.info.id" ).toString() + url;
				else
					url = "widget://" + super.getProperty( "widget.info.id" ).toString() + "/" + url;
			}
			result = new ScriptValue( url );
		} else if ( "resolvedMinimizedUrl".equals( name ) ) {
			String url = super.getProperty( "widget.minimized.url" ).toString();
			if ( url.indexOf( "://" ) <= 0 ) {
				// relative URL, let's prepend the prefix
				if ( url.indexOf( '/' ) == 0 )
					url = "widget://" + super.getProperty( "widget.info.id" ).toString() + url;
				else
					url = "widget://" + super.getProperty( "widget.info.id" ).toString() + "/" + url;
			}
			result = new ScriptValue( url );
		} else {
			result = super.getProperty( name );
			// Names that are not properties are looked up as settings, so a setting named x reads
			// as widgetinfo.x.
			if ( result == ScriptValue.UNDEFINED ) {
				String retrieved = getSetting( name, null );
				if ( retrieved != null )
					result = new ScriptValue( retrieved );
				else
					result = ScriptValue.UNDEFINED;
			}
		}
		return result;
	}
	
	/**
	 * Sums the sizes of the main store, of stores "o" + storeName + "-1", "-2" and onward until
	 * one fails to open, of the settings store, and of every store starting with "wrepos." plus
	 * the same suffix and a dot. A RecordStoreException outside the numbered loop is printed and
	 * the partial sum is returned.
	 */
	private int computeTotalStorage()
	{
		int totalStorage = 0;
		RecordStore recordStore;
		try {
			// Opening with create set to true adds an empty store if none exists, so its size
			// still counts.
			recordStore = RecordStore.openRecordStore( storeName, true );
			totalStorage += recordStore.getSize();
			recordStore.closeRecordStore();
			
			int id = 1;
			try {
				while ( true ) {
					String recordStoreName = "o" + storeName + "-" + ( id++ );
					recordStore = RecordStore.openRecordStore( recordStoreName, false );
					totalStorage += recordStore.getSize();
					recordStore.closeRecordStore();
				}
			} catch ( RecordStoreException ignore ) { }
	
			String suffix = storeName.substring( 7 );
			String storePrefix1 = "wsettings." + suffix;
			String storePrefix2 = "wrepos." + suffix + ".";
			String[] availableStores = RecordStore.listRecordStores();
			for ( int i = 0; i < availableStores.length; i++ ) {
				if ( availableStores[i].equals( storePrefix1 )
						|| availableStores[i].startsWith( storePrefix2 ) ) {
					recordStore = RecordStore.openRecordStore( availableStores[i], true );
					totalStorage += recordStore.getSize();
					recordStore.closeRecordStore();
				}
			}
		} catch ( RecordStoreException ex ) {
			ex.printStackTrace();
		}
		
		return totalStorage;
	}

	public final String getSetting( String name, String defaultValue )
	{
		// A stored setting's value is returned even when it is null; the default applies only when
		// no entry exists.
		String result = defaultValue;
		if ( settings != null ) {
			MediaSettings setting = ( MediaSettings ) settings.get( name );
			if ( setting != null )
				result = setting.value;
		}
		return result;
	}

	public final void setSetting( String name, String value )
	{
		if ( settings != null ) {
			MediaSettings setting = ( MediaSettings ) settings.get( name );

			if ( setting == null ) {
				setting = new MediaSettings();
				
				// flags -1 marks a setting with no record yet, so the first save below uses
				// addRecord and stores the new id.
				setting.flags = -1;
				setting.name = name;
				setting.value = value;
				setting.height = 0;
				setting.type = value;
				setting.source = name;
				setting.target = "";
				
				settings.put( name, setting );
			} else {
				setting.value = value;
			}
			
			RecordStore recStore = null;
			try {
				// The store name comes from the widget.id property that the constructor sets.
				String widgetStore = getProperty( "widget.id" ).toString();
				String settingsId = "wsettings." + widgetStore.substring( 7 );
				recStore = RecordStore.openRecordStore( settingsId, true );
				DataOutputStream _out;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				_out = new DataOutputStream( baos );
				WebUtil.writeString( _out, setting.name );
				WebUtil.writeString( _out, setting.value );
				// Writes the same layout the constructor reads: name, value, a width byte, then
				// for width 1 the kind byte and three strings.
				_out.write( setting.width & 0x7f );
				if ( setting.width == 1 ) {
					_out.write( setting.height & 0x7f );
					WebUtil.writeString( _out, setting.type );
					WebUtil.writeString( _out, setting.source );
					WebUtil.writeString( _out, setting.target );
				}
				_out.close();
				byte[] data = baos.toByteArray();
				if ( setting.flags < 0 )
					setting.flags = recStore.addRecord( data, 0, data.length );
				else
					recStore.setRecord( setting.flags, data, 0, data.length );
			} catch ( Exception ignore ) {
			} finally {
				if ( recStore != null ) {
					try {
						recStore.closeRecordStore();
					} catch ( Exception ignored ) { }
				}
			}
		}
	}

	public final void removeSetting( String name )
	{
		if ( settings != null ) {
			MediaSettings setting = ( MediaSettings ) settings.get( name );

			if ( setting != null ) {
				// The entry leaves the table before the record is deleted, so a failed delete
				// still removes it for the session.
				settings.remove( name );
				
				String widgetStore = getProperty( "widget.id" ).toString();
				String settingsId = "wsettings." + widgetStore.substring( 7 );
				RecordStore recStore = null;
				try {
					recStore = RecordStore.openRecordStore( settingsId, true );

					recStore.deleteRecord( setting.flags );
				} catch ( Exception ignore ) {
				} finally {
					if ( recStore != null ) {
						try {
							recStore.closeRecordStore();
						} catch ( Exception ignored ) { }
					}
				}
			}
		}
	}
	
	public final void runPeriodicUrl()
	{
		// Fetches the periodic URL blocking and runs it only when the response is a bytecode
		// stream; script errors are logged, other exceptions ignored.
		Value url = getProperty( "widget.periodic.url" );
		if ( url == ScriptValue.UNDEFINED || url == ScriptValue.NULL )
			return;
		String ref = url.toString();
		BytecodeInterpreter _bi = null;
		try {
			ByteDataInput bcStream = ResourceFetcher.fetchBlocking( ref, null, null, false, false, false );
			_bi = new BytecodeInterpreter( this );
			if ( BytecodeInterpreter.isBytecodeStream( bcStream ) ) {
				_bi.load( ( DataInput ) bcStream );
				_bi.runFor( 45000, 20 );
			}
		} catch ( ValueException ex ) {
			DebugLog.logException( "Warning: Unhandled user script exception: " + ex, ex );
		} catch ( UserScriptException ex ) {
			DebugLog.logException( "Warning: " + ex, ex );
		} catch ( Exception ignore ) {
		}
		// The interpreter is released after any caught exception as well as after a normal run.
		if ( _bi != null )
			_bi.release();
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
	{
		// T is inferred as RuntimeException at each call site, so the compiler asks for no throws
		// clause; the erased cast throws the original exception object unchanged, and the
		// RuntimeException return type lets callers write throw in front of the call.
		throw ( T ) thrown;
	}
	
}
