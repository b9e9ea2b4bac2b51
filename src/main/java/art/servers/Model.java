/*
 * Keeps the devices one server handles in memory and mirrors their changes into a database through
 * a timeless store and a historical devices table split into monthly partitions. The full
 * constructor reads symbols, then loads devices from a JSON snapshot or the timeless store and
 * merges in a JSON information file. Later updates merge into those objects and write both stores;
 * when a month partition is missing it is created and the write is retried once. The list and the
 * identifier map share one read/write mutex, while per-identifier mutexes guard the merge of a
 * single device. Other methods query traces and trolley events through the first historical
 * persistence, and actions and past device states through the database controller.
 */
package art.servers;

import art.library.gui.flat.FlatDialog;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.DevicePersistenceAction;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.DeviceSymbol;
import art.library.model.devices.application.Application;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolley;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolleyResult;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.library.model.transactions.traces.TraceResult;
import art.library.persistence.Persistence;
import art.library.utils.resources.Resources;
import art.library.utils.synchro.Mutex;
import art.servers.configuration.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.postgresql.util.PGobject;
import org.postgresql.util.PSQLException;

/**
 * Declared abstract, so only subclasses are instantiated; the fields below hold all the list, map
 * and lock state those subclasses share.
 */
public abstract class Model {
  /**
   * Base name for two files in the working directory: <application>.<filename>.database.json is
   * the snapshot that readDevices writes and restores, and <application>.<filename>.json is the
   * information list merged at load. When it is null, readDevices returns at once.
   */
  public String filename = null;
  /**
   * Fully qualified class loaded through Class.forName. addDevice needs it to have a public
   * constructor taking the identifier String, and its name is the type value filtered on in the
   * device tables.
   */
  public String deviceClassName = null;
  /**
   * Class of the entries in the information file; readDevices deserializes an array of this class.
   */
  public String deviceInformationClassName = null;
  /**
   * Holds the same Device objects as mdevice and is sorted by information.number after loads and
   * batch adds. Both collections change only under the write side of mutexListDevices.
   */
  protected List<Device> ldevice = new ArrayList<>();
  /**
   * Filled by readSymbols and read under mutexListSymbols.
   */
  protected List<DeviceSymbol> lsymbols = new ArrayList<>();
  protected HashMap<String, Device> mdevice = new HashMap<>();
  /**
   * Set right after readSymbols; getSymbols(long) hands out symbols only to callers whose
   * timestamp is older than this value.
   */
  protected long configurationSymbolsTimestamp = 0;
  protected Mutex mutexListDevices = new Mutex();
  protected Mutex mutexListSymbols = new Mutex();
  /**
   * One lock per device identifier, created on first request by getMutex and never removed, so
   * merges on different devices do not block each other.
   */
  protected HashMap<String, Mutex> mmutex = new HashMap<>();

  /**
   * Leaves filename and both class names null, so no symbols are read and readDevices would return
   * without loading anything.
   */
  public Model(Configuration configuration) throws Exception {
  }

  /**
   * The symbols are read before the timestamp is taken, so any client timestamp from before
   * construction counts as older than them. readDevices then runs and ends the process if loading
   * fails.
   */
  public Model(Configuration configuration, String filename, String deviceClassName, String deviceInformationClassName) throws Exception {
    this.filename = filename;
    this.deviceClassName = deviceClassName;
    this.deviceInformationClassName = deviceInformationClassName;

    this.readSymbols();
    this.configurationSymbolsTimestamp = System.currentTimeMillis();

    this.readDevices();
  }

  // Doubles single quotes so a value can be embedded in a SQL string literal.
  private static String escapeSql(String value) {
    if (value == null) {
      return null;
    }

    // Example: a'b becomes a''b, which SQL reads back as the single value a'b inside quotes. A
    // null value stays null.
    return value.replace("'", "''");
  }

  // Resolves a field name against the columns of the traces table and returns it as a quoted identifier.
  private static String traceColumn(Persistence persistence, String field) throws Exception {
    // LIMIT 0 returns no rows but the metadata still lists every column, so the field can only
    // match a real column name. For example, Application matches column application and comes back
    // as "application", with any inner double quote doubled.
    PreparedStatement statement = persistence.getPreparedStatement("SELECT * FROM traces LIMIT 0");

    try {
      ResultSet resultset = statement.executeQuery();

      try {
        ResultSetMetaData metadata = resultset.getMetaData();

        for (int i = 1; i <= metadata.getColumnCount(); i++) {
          String column = metadata.getColumnName(i);

          if (column.equalsIgnoreCase(field)) {
            return "\"" + column.replace("\"", "\"\"") + "\"";
          }
        }
      } finally {
        resultset.close();
      }
    } finally {
      statement.close();
    }

    // Reached when no column matches, so getTraceValues never builds a query around an unknown
    // name.
    throw new IllegalArgumentException("Unknown field: " + field);
  }

  /**
   * Empties the list and the map together under the write lock, so readers never see one filled
   * and the other empty.
   */
  public void clearDevices() {
    this.mutexListDevices.lockWrite();
    this.ldevice.clear();
    this.mdevice.clear();
    this.mutexListDevices.releaseWrite();
  }

  public void readDevices() {
    // Without a file name there is nothing to restore or merge, and no lock is taken.
    if (this.filename == null) {
      return;
    }

    // The write lock is held through both loading stages, the sort and the snapshot write, and is
    // released at the end of the method.
    this.mutexListDevices.lockWrite();

    try {
      this.ldevice.clear();
      mdevice.clear();

      // Devices come from the JSON snapshot when restoring. Otherwise they come from the timeless
      // store, unless there is no database controller or a reload is requested. In those remaining
      // cases the list starts empty and only the information file fills it.
      if (Shared.restoreDevices) {
        Class clazzDevice = Class.forName(this.deviceClassName);
        // Builds the array class for the device type (X[] for X), so the deserializer returns
        // correctly typed Device subclasses.
        Class clazzArray = Array.newInstance(clazzDevice, 0).getClass();

        // The local ldevice shadows the field; it is only iterated, and the kept devices go into
        // the field and the map.
        List<Device> ldevice = Arrays.asList((Device[]) Serialization.deserialize(clazzArray, new File(Shared.getApplicationName() + "." + this.filename + ".database.json")));

        for (Device device : ldevice) {
          if (device instanceof Device) {
            // A stored device is kept only if its recorded server address and port match the main
            // listener or the RTZ listener; devices recorded for any other address or port are
            // dropped. The kept devices then get the current listener values. When both listeners
            // are configured, the RTZ assignments run second and win.
            if (Shared.configuration.listener != null && device.information.serverPort == Shared.configuration.listener.port && device.information.serverAddress.equalsIgnoreCase(Shared.configuration.listener.address)
                    || Shared.configuration.listenerRTZ != null && device.information.serverPort == Shared.configuration.listenerRTZ.port && device.information.serverAddress.equalsIgnoreCase(Shared.configuration.listenerRTZ.address)) {

              if (Shared.configuration.listener != null) {
                device.information.serverAddress = Shared.configuration.listener.address;
              }

              if (Shared.configuration.listenerRTZ != null) {
                device.information.serverAddress = Shared.configuration.listenerRTZ.address;
              }

              if (Shared.configuration.listener != null) {
                device.information.serverPort = Shared.configuration.listener.port;
              }

              if (Shared.configuration.listenerRTZ != null) {
                device.information.serverPort = Shared.configuration.listenerRTZ.port;
              }

              if (Shared.configuration.listener != null) {
                device.information.serverAddressExternal = Shared.configuration.listener.addressExternal;
              }

              if (Shared.configuration.listenerRTZ != null) {
                device.information.serverAddressExternal = Shared.configuration.listenerRTZ.addressExternal;
              }

              if (Shared.configuration.listener != null) {
                device.information.serverPortExternal = Shared.configuration.listener.portExternal;
              }

              if (Shared.configuration.listenerRTZ != null) {
                device.information.serverPortExternal = Shared.configuration.listenerRTZ.portExternal;
              }

              this.ldevice.add(device);
              // The list and the map are filled together, so lookup by identifier and ordered
              // listing see the same devices.
              this.mdevice.put(device.getIdentifier(), device);
            }
          }
        }
      } else if (Shared.controllerDatabase != null && Shared.reloadDevices == false) {
        Class clazzDevice = Class.forName(this.deviceClassName);

        // Loads every timeless record whose type column equals the device class name, since
        // records of other classes share the store.
        List<Device> ldevice = DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), "type = '" + clazzDevice.getName() + "'"));
        for (Device device : ldevice) {
          // Each device is handled in its own try, so a broken record is logged with its
          // identifier and the rest still load.
          try {
            if (device instanceof Device) {
              if (Shared.configuration.listener != null && device.information.serverPort == Shared.configuration.listener.port && device.information.serverAddress.equalsIgnoreCase(Shared.configuration.listener.address)
                      || Shared.configuration.listenerRTZ != null && device.information.serverPort == Shared.configuration.listenerRTZ.port && device.information.serverAddress.equalsIgnoreCase(Shared.configuration.listenerRTZ.address)) {

                if (Shared.configuration.listener != null) {
                  device.information.serverAddress = Shared.configuration.listener.address;
                }

                if (Shared.configuration.listenerRTZ != null) {
                  device.information.serverAddress = Shared.configuration.listenerRTZ.address;
                }

                if (Shared.configuration.listener != null) {
                  device.information.serverPort = Shared.configuration.listener.port;
                }

                if (Shared.configuration.listenerRTZ != null) {
                  device.information.serverPort = Shared.configuration.listenerRTZ.port;
                }

                if (Shared.configuration.listener != null) {
                  device.information.serverAddressExternal = Shared.configuration.listener.addressExternal;
                }

                if (Shared.configuration.listenerRTZ != null) {
                  device.information.serverAddressExternal = Shared.configuration.listenerRTZ.addressExternal;
                }

                if (Shared.configuration.listener != null) {
                  device.information.serverPortExternal = Shared.configuration.listener.portExternal;
                }

                if (Shared.configuration.listenerRTZ != null) {
                  device.information.serverPortExternal = Shared.configuration.listenerRTZ.portExternal;
                }

                this.ldevice.add(device);
                this.mdevice.put(device.getIdentifier(), device);
              }
            }
          } catch (Exception exception) {
            Shared.println(device.getIdentifier(), exception.getMessage());
          }
        }
      }
    } catch (Exception exception) {
      // Any failure in this stage prints the stack trace, shows it in a dialog and ends the
      // process with status 0 instead of continuing with a partly loaded list.
      exception.printStackTrace();

      StringWriter sw = new StringWriter();
      exception.printStackTrace(new PrintWriter(sw));
      FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
      System.exit(0);
    }

    // Second stage: entries in the information file whose identifier is not yet loaded become new
    // devices through addDevice, which also writes them to the database. Entries for identifiers
    // already loaded are ignored, so stored information takes precedence over the file.
    try {
      Class clazzDevice = Class.forName(this.deviceClassName);

      Class clazzInformation = Class.forName(this.deviceInformationClassName);

      DeviceInformation[] ldeviceInformation = new DeviceInformation[0];

      // A missing information file leaves the array empty and adds nothing.
      if ((new File(Shared.getApplicationName() + "." + this.filename + ".json")).exists()) {
        Class<?> clazzArray = Array.newInstance(clazzInformation, 0).getClass();

        ldeviceInformation = (DeviceInformation[]) Serialization.deserialize(clazzArray, new File(Shared.getApplicationName() + "." + this.filename + ".json"));
      }

      for (DeviceInformation deviceInformation : ldeviceInformation) {
        if (this.mdevice.containsKey(deviceInformation.getIdentifier()) == false) {
          this.addDevice(clazzDevice, deviceInformation);
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();

      StringWriter sw = new StringWriter();
      exception.printStackTrace(new PrintWriter(sw));
      FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
      System.exit(0);
    }

    // Every device gets the service name from this application's own device information, replacing
    // whatever the snapshot or database held.
    for (Device device : this.ldevice) {
      device.information.serverServiceName = Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;
    }

    // Orders by information.number ascending. Collections.sort is stable, so devices sharing a
    // number keep their load order.
    Collections.sort(this.ldevice, new Comparator<Device>() {
      public int compare(Device device1, Device device2) {
        return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
      }
    });

    // After a load from the database or the file, the list is saved as the snapshot that the next
    // restoring start reads. The JSON array is written by hand: a comma follows every element
    // except the last, which is found by reference, so an empty list gives [ and ] on two lines.
    // Write errors are only printed.
    if (Shared.restoreDevices == false) {
      try (FileOutputStream fos = new FileOutputStream(new File(Shared.getApplicationName() + "." + this.filename + ".database.json"))) {

        fos.write("[\n".getBytes());

        for (Device device : this.ldevice) {
          fos.write(Serialization.toPrettyString(device).getBytes());

          if (device != this.ldevice.get(this.ldevice.size() - 1)) {
            fos.write(",".getBytes());
          }
        }

        fos.write("]\n".getBytes());
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    // Reached only on normal completion; the failure paths above end the process instead.
    this.mutexListDevices.releaseWrite();
  }

  /**
   * Both shown callers, readDevices and addDevices, hold the write lock of mutexListDevices,
   * because both collections change here. A new device is appended unsorted, and those callers
   * sort afterwards.
   */
  protected void addDevice(Class clazzDevice, DeviceInformation information) throws Exception {
    Device device = mdevice.get(information.getIdentifier());

    long timestamp = System.currentTimeMillis();

    // Unknown identifier: the device is built reflectively from the identifier and takes the given
    // information. Its creation and information timestamps come from one clock reading, so the two
    // match.
    if (device == null) {
      Constructor<?> constructor = clazzDevice.getConstructor(String.class);

      // Requires a public constructor with a single String parameter; a missing one throws
      // NoSuchMethodException to the caller.
      device = (Device) constructor.newInstance(information.getIdentifier());

      device.information = information;

      device.information.setCreationTimestamp(timestamp);

      if (Shared.configuration.listener != null) {
        device.information.serverAddress = Shared.configuration.listener.address;
      }

      if (Shared.configuration.listenerRTZ != null) {
        device.information.serverAddress = Shared.configuration.listenerRTZ.address;
      }

      if (Shared.configuration.listener != null) {
        device.information.serverPort = Shared.configuration.listener.port;
      }

      if (Shared.configuration.listenerRTZ != null) {
        device.information.serverPort = Shared.configuration.listenerRTZ.port;
      }

      if (Shared.configuration.listener != null) {
        device.information.serverAddressExternal = Shared.configuration.listener.addressExternal;
      }

      if (Shared.configuration.listenerRTZ != null) {
        device.information.serverAddressExternal = Shared.configuration.listenerRTZ.addressExternal;
      }

      if (Shared.configuration.listener != null) {
        device.information.serverPortExternal = Shared.configuration.listener.portExternal;
      }

      if (Shared.configuration.listenerRTZ != null) {
        device.information.serverPortExternal = Shared.configuration.listenerRTZ.portExternal;
      }

      device.setLastTimestampInformationUpdate(timestamp);

      // Without a database controller the device exists only in memory and in the next snapshot.
      if (Shared.controllerDatabase != null) {
        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));

        DevicePersistenceHistorical deviceHistorical = new DevicePersistenceHistorical(device);

        try {
          Shared.controllerDatabase.historical_addOrUpdateObject(deviceHistorical);
        } catch (PSQLException exception) {
          // The historical devices table is split by month. If the insert fails because no
          // partition covers the row, the code computes the start of the month of the device's
          // last update. It creates partition devices_yyyy_MM covering that instant up to, but not
          // including, the same instant one month later, in epoch milliseconds. IF NOT EXISTS and
          // the ignored error cover another writer creating it first. The insert is then retried
          // once, and a second failure is logged. Other PSQL errors are dropped.
          if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(device.getLastTimestampUpdate());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // MM pads the month to two digits, so month 7 gives suffix _07. Calendar.add turns
            // December into January of the next year for the end bound.
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
            String tablename = "devices_" + format.format(calendar.getTimeInMillis());

            long startdate = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            long enddate = calendar.getTimeInMillis();

            String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
            try {
              Shared.controllerDatabase.historical_update(query);
            } catch (Exception ee) {
            }

            // Applies the device autovacuum settings to the new partition before the retry.
            this.executeAlterTableDevicesVacuum(true, tablename);

            // Intentomos el update sin gestión de la partición.
            try {
              Shared.controllerDatabase.historical_addOrUpdateObject(deviceHistorical);
            } catch (Exception ee) {
              Shared.println(Shared.getMessage("Model"), ee);
            }
          }
        }
      }

      // Only a new device is added to the collections; the known-identifier branch below edits the
      // existing object in place.
      this.mdevice.put(device.getIdentifier(), device);
      this.ldevice.add(device);
    } else {
      // Known identifier: the information is replaced, stamped and written only when its
      // serialized form differs. Unlike a new device, its listener fields are kept exactly as
      // given.
      if (Serialization.equals(device.information, information) == false) {
        device.information = information;

        device.setLastTimestampInformationUpdate(timestamp);

        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));

        try {
          Shared.controllerDatabase.historical_addOrUpdateObject(new DevicePersistenceHistorical(device));
        } catch (PSQLException exception) {
          // Same missing-partition recovery as for new devices above.
          if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(device.getLastTimestampUpdate());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
            String tablename = "devices_" + format.format(calendar.getTimeInMillis());

            long startdate = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            long enddate = calendar.getTimeInMillis();

            String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
            try {
              Shared.controllerDatabase.historical_update(query);
            } catch (Exception ee) {

            }

            this.executeAlterTableDevicesVacuum(true, tablename);

            // Intentomos el update sin gestión de la partición.
            try {
              Shared.controllerDatabase.historical_addOrUpdateObject(new DevicePersistenceHistorical(device));
            } catch (Exception ee) {
              Shared.println(Shared.getMessage("Model"), ee);
            }
          }
        }
      }
    }
  }

  /**
   * The write lock spans the whole batch, so readers wait until all entries are in, and the list
   * is sorted once at the end. finally releases the lock even when one addDevice throws, which
   * stops the remaining entries. The numbered prints show how far each entry got.
   */
  public void addDevices(DeviceInformation[] linformation) throws Exception {
    System.out.println("1.Model.AddDevices: " + linformation.length);

    this.mutexListDevices.lockWrite();

    try {
      for (DeviceInformation information : linformation) {
        System.out.println("2.Model.AddDevices: " + this.deviceClassName + " - " + information);

        System.out.println("3.Model.AddDevices: " + this.deviceClassName + " - " + information.getIdentifier());

        System.out.println("4.Model.AddDevices: " + this.deviceClassName + " - " + information.getIdentifier() + " - " + information.number);

        // The device class is resolved again for each entry; an unknown class name throws on the
        // first entry.
        addDevice(Class.forName(this.deviceClassName), information);

        System.out.println("5.Model.AddDevices: " + this.deviceClassName + " - " + information.getIdentifier() + " - " + information.number);
      }

      Collections.sort(this.ldevice, new Comparator<Device>() {
        public int compare(Device device1, Device device2) {
          return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
        }
      });
    } finally {
      this.mutexListDevices.releaseWrite();

      System.out.println("END.Model.AddDevices: " + linformation.length);
    }
  }

  public boolean existsDevice(String identifier) {
    // Map lookup under the read lock; HashMap accepts a null identifier as a key like any other.
    this.mutexListDevices.lockRead();

    try {
      return this.mdevice.containsKey(identifier);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Linear scan that returns the first device whose class name matches, ignoring case, and whose
   * number equals the one given. Returns null when nothing matches.
   */
  public Device getDevice(String classname, int number) {
    this.mutexListDevices.lockRead();

    try {
      for (Device device : this.ldevice) {
        if (device.getClassName().equalsIgnoreCase(classname) && device.getDeviceInformation().number == number) {
          return device;
        }
      }
    } finally {
      this.mutexListDevices.releaseRead();
    }

    return null;
  }

  /**
   * Unlike the number lookup, a missing identifier raises ServerException instead of returning
   * null. getDevicesFromIdentifier and cloneDevice catch that exception.
   */
  public Device getDevice(String identifier) throws java.rmi.ServerException {
    this.mutexListDevices.lockRead();

    try {
      Device device = this.mdevice.get(identifier);

      if (device == null) {
        throw new java.rmi.ServerException("Device does not exists");
      }

      return device;
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * The array is new, but its elements are the live Device objects, so callers that change them
   * change the model.
   */
  public Device[] getDevices() {
    this.mutexListDevices.lockRead();

    try {
      return this.ldevice.toArray(new Device[this.ldevice.size()]);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Each device is deep-copied through serialization. The copy's realtime field is then set to
   * whatever getDeviceRealtime returns on the live device, instead of the serialized value.
   */
  public Device[] getDevicesCopy() {
    this.mutexListDevices.lockRead();

    try {
      List<Device> result = new ArrayList<>();

      for (Device device : this.ldevice) {
        Device clone = (Device) Serialization.clone(device);
        clone.realtime = device.getDeviceRealtime();
        result.add(clone);
      }

      return result.toArray(new Device[result.size()]);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Group names match ignoring case. A device whose information or group is null throws inside the
   * try and is skipped.
   */
  public List<Device> getDevices(String group) {
    this.mutexListDevices.lockRead();

    try {
      List<Device> result = new ArrayList<>();

      for (Device device : this.ldevice) {
        try {
          if (device.getDeviceInformation().group.equalsIgnoreCase(group)) {
            result.add(device);
          }
        } catch (Exception exception) {
        }
      }

      return result;
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Null or empty input returns an empty array without locking. Results are concatenated in the
   * order the groups are given, so naming a group twice, or as both A and a, lists its devices
   * twice.
   */
  public Device[] getDevices(String[] lgroup) {
    if (lgroup == null) {
      return new Device[0];
    }

    if (lgroup.length == 0) {
      return new Device[0];
    }

    this.mutexListDevices.lockRead();

    try {
      List<Device> result = new ArrayList<>();

      for (String group : lgroup) {
        result.addAll(getDevices(group));
      }

      return result.toArray(new Device[result.size()]);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Identifiers are resolved one by one. Unknown ones make getDevice throw and are skipped, so the
   * result follows the input order and may be shorter.
   */
  public List<Device> getDevicesFromIdentifier(String[] lidentifier) {
    this.mutexListDevices.lockRead();

    try {
      List<Device> result = new ArrayList<>();

      for (String identifier : lidentifier) {
        try {
          Device device = getDevice(identifier);

          if (device != null) {
            result.add(device);
          }
        } catch (Exception exception) {
        }
      }

      return result;
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Strictly newer: a device updated exactly at timestamp is left out. A caller that passes the
   * newest timestamp it has seen receives only later changes.
   */
  public Device[] getDevices(long timestamp) {
    this.mutexListDevices.lockRead();

    try {
      List<Device> result = new ArrayList<>();

      for (Device device : this.ldevice) {
        if (device.getLastTimestampUpdate() > timestamp) {
          result.add(device);
        }
      }

      return result.toArray(new Device[result.size()]);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * A null identifier falls back to all devices; otherwise the same strict filter applies to
   * devices with that identifier.
   */
  public Device[] getDevices(String identifier, long timestamp) {
    if (identifier == null) {
      return getDevices(timestamp);
    }

    this.mutexListDevices.lockRead();

    try {
      List<Device> result = new ArrayList<>();

      for (Device device : this.ldevice) {
        if (device.getIdentifier().equals(identifier) && device.getLastTimestampUpdate() > timestamp) {
          result.add(device);
        }
      }

      return result.toArray(new Device[result.size()]);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  public Device[] getDevices(String identifier, long timestamp1, long timestamp2) throws Exception {
    // The start is moved back to the newest historical record at or before timestamp1, so the
    // state already in force at timestamp1 is included. Example: with records at 100, 250 and 400,
    // timestamp1 = 300 and timestamp2 = 500 query from 250 and return the records at 250 and 400.
    long timestamp = getLastTimestamp(identifier, timestamp1);

    // timestamp2 is exclusive. The class name comes from the model, and only the identifier goes
    // through escapeSql.
    String where = "type = '" + this.deviceClassName + "' AND timestamp >= " + timestamp + " AND timestamp < " + timestamp2;

    if (identifier != null && identifier.length() > 0) {
      where += " AND identifier = '" + escapeSql(identifier) + "'";
    }

    List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));

    // The stable sort orders by device number only; records of one device keep the order in which
    // the database returned them.
    Collections.sort(result, new Comparator<Device>() {
      public int compare(Device device1, Device device2) {
        return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
      }
    });

    return result.toArray(new Device[result.size()]);
  }

  public Device[] getDevicesWhen(String identifier, long timestamp) throws Exception {
    if (identifier == null) {
      return getDevicesWhen(timestamp);
    }

    // The ORDER BY and limit are carried inside the where text, so the query picks the newest
    // record at or before timestamp for this device.
    String where = "type = '" + this.deviceClassName + "' AND timestamp <= " + timestamp + " AND identifier = '" + escapeSql(identifier) + "' ORDER BY timestamp DESC limit 1";

    List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));

    Collections.sort(result, new Comparator<Device>() {
      public int compare(Device device1, Device device2) {
        return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
      }
    });

    return result.toArray(new Device[result.size()]);
  }

  public Device[] getDevicesNext(String identifier, long timestamp) throws Exception {
    // With no identifier, each device in memory contributes its own next record, and this combined
    // result is returned without the number sort used below.
    if (identifier == null) {
      List<Device> result = new ArrayList<>();

      for (Device device : getDevices()) {
        result.addAll(Arrays.asList(getDevicesNext(device.getIdentifier(), timestamp)));
      }

      return result.toArray(new Device[result.size()]);
    }

    // Earliest record strictly after timestamp; the counterpart of the at-or-before lookup in
    // getDevicesWhen.
    String where = "type = '" + this.deviceClassName + "' AND timestamp > " + timestamp + " AND identifier = '" + escapeSql(identifier) + "' ORDER BY timestamp ASC limit 1";

    List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));

    Collections.sort(result, new Comparator<Device>() {
      public int compare(Device device1, Device device2) {
        return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
      }
    });

    return result.toArray(new Device[result.size()]);
  }

  /**
   * Runs one query per device in memory. Devices with no record at or before timestamp add
   * nothing, and devices no longer in memory are not looked up.
   */
  public Device[] getDevicesWhen(long timestamp) throws Exception {
    List<Device> result = new ArrayList<>();

    for (Device device : getDevices()) {
      result.addAll(Arrays.asList(getDevicesWhen(device.getIdentifier(), timestamp)));
    }

    Collections.sort(result, new Comparator<Device>() {
      public int compare(Device device1, Device device2) {
        return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
      }
    });

    return result.toArray(new Device[result.size()]);
  }

  /**
   * Reads the timeless store rather than memory, so any stored device can be fetched. With no
   * matching row, get(0) throws IndexOutOfBoundsException.
   */
  public Device getDeviceExternal(String identifier) throws Exception {
    this.mutexListDevices.lockRead();

    try {
      String where = "identifier = '" + escapeSql(identifier) + "'";

      List<Device> result = DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), where));

      return result.get(0);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Any stored class can be requested; getApplicationService passes Application's class name. The
   * in-memory list is not consulted.
   */
  public Device[] getDevicesExternal(String type) throws Exception {
    this.mutexListDevices.lockRead();

    try {
      String where = "type = '" + escapeSql(type) + "'";

      List<Device> result = DevicePersistenceTimeless.getDevices(Shared.controllerDatabase.timeless_getObject(DevicePersistenceTimeless.class.getName(), where));

      Collections.sort(result, new Comparator<Device>() {
        public int compare(Device device1, Device device2) {
          return Integer.valueOf(device1.information.number).compareTo(Integer.valueOf(device2.information.number));
        }
      });

      return result.toArray(new Device[result.size()]);
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Stamps this server's listener values and service name onto newdevice before the merge, so the
   * merge sees and stores these values. currentdevice.updateDevice reports whether anything
   * changed. Only then is the timeless row rewritten, while the device's own lock is held. A
   * failing merge is logged and leaves different false.
   */
  public boolean updateDevice(Device currentdevice, Device newdevice) {
    this.getMutex(currentdevice).lockWrite();

    boolean different = false;

    try {
      if (Shared.configuration.listener != null) {
        newdevice.getDeviceInformation().serverAddress = Shared.configuration.listener.address;
      }

      if (Shared.configuration.listenerRTZ != null) {
        newdevice.getDeviceInformation().serverAddress = Shared.configuration.listenerRTZ.address;
      }

      if (Shared.configuration.listener != null) {
        newdevice.getDeviceInformation().serverPort = Shared.configuration.listener.port;
      }

      if (Shared.configuration.listenerRTZ != null) {
        newdevice.getDeviceInformation().serverPort = Shared.configuration.listenerRTZ.port;
      }

      if (Shared.configuration.listener != null) {
        newdevice.getDeviceInformation().serverAddressExternal = Shared.configuration.listener.addressExternal;
      }

      if (Shared.configuration.listenerRTZ != null) {
        newdevice.getDeviceInformation().serverAddressExternal = Shared.configuration.listenerRTZ.addressExternal;
      }

      if (Shared.configuration.listener != null) {
        newdevice.getDeviceInformation().serverPortExternal = Shared.configuration.listener.portExternal;
      }

      if (Shared.configuration.listenerRTZ != null) {
        newdevice.getDeviceInformation().serverPortExternal = Shared.configuration.listenerRTZ.portExternal;
      }

      // The service name comes from the running application's device information, the same source
      // readDevices uses.
      newdevice.getDeviceInformation().serverServiceName = Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;

      different = currentdevice.updateDevice(newdevice);

      if (different && Shared.configuration.database != null) {
        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(currentdevice));
      }
    } catch (Exception exception) {
      Shared.println(Shared.getMessage("Model"), exception);
    } finally {
      getMutex(currentdevice).releaseWrite();
    }

    try {
      // The historical write happens after the device lock is released, so a slow insert or
      // partition creation does not hold up other merges of this device. It calls
      // historical_addObject rather than the update-or-add variant, with the same
      // missing-partition recovery.
      if (different && Shared.configuration.database != null) {
        Shared.controllerDatabase.historical_addObject(new DevicePersistenceHistorical(newdevice));
      }
    } catch (PSQLException exception) {
      if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(newdevice.getLastTimestampUpdate());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
        String tablename = "devices_" + format.format(calendar.getTimeInMillis());

        long startdate = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 1);
        long enddate = calendar.getTimeInMillis();

        String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
        try {
          Shared.controllerDatabase.historical_update(query);
        } catch (Exception ee) {
        }

        this.executeAlterTableDevicesVacuum(true, tablename);

        // Intentomos el update sin gestión de la partición.
        try {
          Shared.controllerDatabase.historical_addObject(new DevicePersistenceHistorical(newdevice));
        } catch (Exception ee) {
          Shared.println(Shared.getMessage("Model"), ee);
        }
      }
    } catch (Exception exception) {
    }

    // Reports only the merge; failures of the historical write other than a missing partition are
    // dropped above.
    return different;
  }

  /**
   * Uses the current time as the creation and update stamp for a device seen for the first time.
   */
  public void updateDevice(Device device) {
    updateDevice(device, System.currentTimeMillis());
  }

  /**
   * Takes the list lock before the device lock and releases them in reverse order. Other paths
   * that need both locks have to keep this order to avoid deadlock.
   */
  public void updateDevice(Device device, long timestamp) {
    this.mutexListDevices.lockWrite();
    this.getMutex(device).lockWrite();

    try {
      Device currentDevice = mdevice.get(device.getIdentifier());

      if (currentDevice == null) { // No existe el device.
        // First sighting: the creation and information stamps get the given timestamp, and the
        // configuration stamp is set only when a configuration is present. The listener address
        // and port are applied, with RTZ winning when both exist; the external address and port
        // are left as received.
        device.getDeviceInformation().setCreationTimestamp(timestamp);

        device.setLastTimestampInformationUpdate(timestamp);

        if (device.getDeviceConfiguration() != null) {
          device.setLastTimestampConfigurationUpdate(timestamp);
        }

        if (Shared.configuration.listener != null) {
          device.information.serverAddress = Shared.configuration.listener.address;
        }

        if (Shared.configuration.listenerRTZ != null) {
          device.information.serverAddress = Shared.configuration.listenerRTZ.address;
        }

        if (Shared.configuration.listener != null) {
          device.information.serverPort = Shared.configuration.listener.port;
        }

        if (Shared.configuration.listenerRTZ != null) {
          device.information.serverPort = Shared.configuration.listenerRTZ.port;
        }

        if (Shared.configuration.database != null) {
          Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));

          try {
            Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
          } catch (PSQLException exception) {
            if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
              Calendar calendar = Calendar.getInstance();
              calendar.setTimeInMillis(device.getLastTimestampUpdate());
              calendar.set(Calendar.DAY_OF_MONTH, 1);
              calendar.set(Calendar.HOUR_OF_DAY, 0);
              calendar.set(Calendar.MINUTE, 0);
              calendar.set(Calendar.SECOND, 0);
              calendar.set(Calendar.MILLISECOND, 0);

              SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
              String tablename = "devices_" + format.format(calendar.getTimeInMillis());

              long startdate = calendar.getTimeInMillis();
              calendar.add(Calendar.MONTH, 1);
              long enddate = calendar.getTimeInMillis();

              String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
              try {
                Shared.controllerDatabase.historical_update(query);
              } catch (Exception ee) {
              }

              this.executeAlterTableDevicesVacuum(true, tablename);

              // Intentomos el update sin gestión de la partición.
              try {
                Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
              } catch (Exception ee) {
                Shared.println(Shared.getMessage("Model"), ee);
              }
            }
          }
        }

        // Added to the map and list without sorting, so a device arriving here sits at the end of
        // the list whatever its number.
        this.mdevice.put(device.getIdentifier(), device);
        this.ldevice.add(device);
      } else { // El device ya existe.
        // Existing device: the incoming data is merged into the stored object. When the merge
        // reports a change, the incoming object is what gets written to both stores.
        if (currentDevice.updateDevice(device) == true) {
          if (Shared.configuration.database != null) {
            Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(device));

            try {
              Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
            } catch (PSQLException exception) {
              if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(device.getLastTimestampUpdate());
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
                String tablename = "devices_" + format.format(calendar.getTimeInMillis());

                long startdate = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, 1);
                long enddate = calendar.getTimeInMillis();

                String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
                try {
                  Shared.controllerDatabase.historical_update(query);
                } catch (Exception ee) {
                }

                this.executeAlterTableDevicesVacuum(true, tablename);

                // Intentomos el update sin gestión de la partición.
                try {
                  Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
                } catch (Exception ee) {
                  Shared.println(Shared.getMessage("Model"), ee);
                }
              }
            }
          }
        }
      }
    } catch (Exception exception) {
      // Errors are logged, and finally still releases both locks.
      Shared.println(Shared.getMessage("Model"), exception);
    } finally {
      getMutex(device).releaseWrite();
      this.mutexListDevices.releaseWrite();
    }
  }

  /**
   * Keeps status timestamps strictly increasing per device: an older or equal timestamp becomes
   * the stored value + 1. Example: with 5000 stored, both 4990 and 5000 give 5001, while 6000
   * gives 6000. No model lock is taken, and every failure, including the retry after creating a
   * partition, is dropped.
   */
  public void updateDeviceStatus(Device device, long timestamp) {
    try {
      if (device.getLastTimestampStatusUpdate() >= timestamp) {
        device.setLastTimestampStatusUpdate(device.getLastTimestampStatusUpdate() + 1);
      } else {
        device.setLastTimestampStatusUpdate(timestamp);
      }

      if (Shared.configuration.database != null) {
        try {
          Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
        } catch (PSQLException exception) {
          if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(device.getLastTimestampUpdate());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
            String tablename = "devices_" + format.format(calendar.getTimeInMillis());

            long startdate = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            long enddate = calendar.getTimeInMillis();

            String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
            try {
              Shared.controllerDatabase.historical_update(query);
            } catch (Exception ee) {
            }

            this.executeAlterTableDevicesVacuum(true, tablename);

            // Intentomos el update sin gestión de la partición.
            try {
              Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
            } catch (Exception ee) {
            }
          }
        }
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Sets the status timestamp exactly as given, even when it is earlier than the stored one, then
   * writes the historical row the same way updateDeviceStatus does.
   */
  public void forceUpdateDeviceStatus(Device device, long timestamp) {
    try {
      device.forceLastTimestampStatusUpdate(timestamp);

      if (Shared.configuration.database != null) {
        try {
          Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
        } catch (PSQLException exception) {
          if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(device.getLastTimestampUpdate());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
            String tablename = "devices_" + format.format(calendar.getTimeInMillis());

            long startdate = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            long enddate = calendar.getTimeInMillis();

            String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
            try {
              Shared.controllerDatabase.historical_update(query);
            } catch (Exception ee) {
            }

            this.executeAlterTableDevicesVacuum(true, tablename);

            // Intentomos el update sin gestión de la partición.
            try {
              Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(device));
            } catch (Exception ee) {
            }
          }
        }
      }
    } catch (Exception exception) {
    }
  }

  /**
   * Holds the list lock around all updates, so readers wait for the whole batch. An exception
   * escaping one update silently ends the loop, and the lock is released afterwards.
   */
  public void updateDevice(Device[] ldevice) {
    this.mutexListDevices.lockWrite();

    try {
      for (Device device : ldevice) {
        updateDevice(device);
      }
    } catch (Exception exception) {

    }

    this.mutexListDevices.releaseWrite();
  }

  /**
   * Each identifier is removed from the timeless store and from memory while holding the list lock
   * and the identifier's own lock. A failure is counted and the loop continues, so a single
   * ServerException at the end reports that some deletions failed. Historical rows and the
   * identifier's mutex are kept.
   */
  public void deleteDevices(String[] lidentifier) throws Exception {
    int errors = 0;

    for (String identifier : lidentifier) {
      mutexListDevices.lockWrite();
      getMutex(identifier).lockWrite();

      try {
        // The type condition leaves a record with the same identifier but another device class
        // untouched.
        String where = "identifier = '" + escapeSql(identifier) + "' AND type = '" + this.deviceClassName + "'";

        Shared.controllerDatabase.timeless_deleteObject(DevicePersistenceTimeless.class.getName(), where);

        mutexListDevices.lockWrite();
        // For an unknown identifier mdevice.remove returns null, so nothing is removed from the
        // list either.
        this.ldevice.remove(this.mdevice.remove(identifier));
        mutexListDevices.releaseWrite();
      } catch (Exception exception) {
        errors++;
      } finally {
        getMutex(identifier).releaseWrite();
        mutexListDevices.releaseWrite();
      }
    }

    if (errors > 0) {
      throw new java.rmi.ServerException(Shared.getMessage("Error deleting devices"));
    }
  }

  /**
   * Deep copy of the stored device plus a separately cloned realtime part. An unknown identifier
   * makes getDevice throw, so clon stays null, the second step fails on that null too, and null is
   * returned.
   */
  public Device cloneDevice(String identifier) {
    Device clon = null;
    try {
      clon = (Device) Serialization.clone(this.getDevice(identifier));
    } catch (Exception exception) {
    }
    try {
      // The realtime part is cloned on its own, taken from the live device's getDeviceRealtime.
      clon.realtime = (DeviceRealtime) Serialization.clone(this.getDevice(identifier).getDeviceRealtime());
    } catch (Exception exception) {
    }

    return clon;
  }

  /**
   * A null device ends in a caught NullPointerException, and null is returned.
   */
  public Device cloneDevice(Device device) {
    try {
      return cloneDevice(device.getIdentifier());
    } catch (Exception exception) {
    }
    return null;
  }

  /**
   * Collects the distinct non-null groups. The set is case-sensitive, so North and north both
   * appear, and the list is then sorted ignoring case.
   */
  public List<String> getGroups() {
    this.mutexListDevices.lockRead();

    try {
      Set<String> groups = new HashSet<>();

      for (Device device : this.ldevice) {
        try {
          if (device.getDeviceInformation().group != null) {
            groups.add(device.getDeviceInformation().group);
          }
        } catch (Exception exception) {
        }
      }

      List<String> result = new ArrayList<>(groups);
      result.sort(String::compareToIgnoreCase);

      return result;
    } finally {
      this.mutexListDevices.releaseRead();
    }
  }

  /**
   * Distinct values of one traces column, optionally limited to one application. The field is
   * first turned into a verified, quoted column name, while the application is sent as a bound
   * parameter. The finally block closes the result set and statement, swallowing the
   * NullPointerException when either was never created.
   */
  public List<String> getTraceValues(String field, String application) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    List<String> result = new ArrayList<>();

    try {
      String column = traceColumn(persistenceDB, field);
      String command = "SELECT DISTINCT(" + column + ") FROM traces";
      if (application != null) {
        command = "SELECT DISTINCT(" + column + ") FROM traces WHERE application = ?";
      }
      statement = persistenceDB.getPreparedStatement(command);
      if (application != null) {
        statement.setString(1, application);
      }
      resultset = statement.executeQuery();

      while (resultset.next()) {
        result.add(resultset.getString(1));
      }
    } catch (Exception exception) {
      throw exception;
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return result;
  }

  /**
   * Traces with timestamps from timestampfrom up to but not including timestampto, oldest first;
   * limit 0 or less means no limit. Each value column holds TracePersistance JSON, and its trace
   * is returned.
   */
  public List<Trace> getTraces(String language, long timestampfrom, long timestampto, String application, int limit) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    List<Trace> traces = new ArrayList<>();

    try {
      // The bounds are long values concatenated as numbers; only the application is bound as
      // parameter 1.
      String command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
      if (application != null) {
        command += " AND application = ?";
      }
      command += " ORDER BY timestamp ASC";
      if (limit > 0) {
        command += " LIMIT " + limit;
      }
      statement = persistenceDB.getPreparedStatement(command);
      if (application != null) {
        statement.setString(1, application);
      }
      resultset = statement.executeQuery();

      while (resultset.next()) {
        traces.add(((TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1))).trace);
      }
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return traces;
  }

  public List<Trace> getTraces(String language, long timestampfrom, long timestampto, String application, int limit, int offset) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    List<Trace> traces = new ArrayList<>();

    try {
      String command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;
      if (application != null) {
        command += " AND application = ?";
      }

      command += " ORDER BY timestamp ASC";
      if (limit > 0) {
        command += " LIMIT " + limit;
      }

      // An offset of 0 or less is not sent, so an offset of 0 and no offset mean the same.
      if (offset > 0) {
        command += " OFFSET " + offset;
      }

      statement = persistenceDB.getPreparedStatement(command);
      if (application != null) {
        statement.setString(1, application);
      }
      resultset = statement.executeQuery();

      while (resultset.next()) {
        traces.add(((TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1))).trace);
      }
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return traces;
  }

  /**
   * Newest events first, from timestampfrom up to but not including timestampto. type -1 means no
   * type filter and offset -1 means no offset, while limit 0 or less means no limit. Extra filters
   * come from createWhereEventsController; only the action filter is a bound parameter, so it is
   * always parameter 1 when present.
   */
  public TraceResult getEventsController(String language, long timestampfrom, long timestampto, int type, int limit, int offset, boolean viewTrolleyEvents, boolean viewMasterSlaveEvents, Integer eventType, String stack, String action, String service, String resource, String denominationController) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    TraceResult result = new TraceResult();
    result.timestampfrom = timestampfrom;
    result.timestampto = timestampto;
    result.limit = limit;
    result.offset = offset;
    result.type = type;
    result.traces = new ArrayList<>();

    try {
      String where = createWhereEventsController(eventType, stack, action, service, resource, denominationController);

      String command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;

      // Any type of 0 or above becomes a filter; -1 or lower turns it off.
      if (type > -1) {
        command += " AND type = " + type;
      }

      if (where.length() > 0) {
        command += where + " ";
      }

      command += " ORDER BY timestamp DESC";

      if (limit > 0) {
        command += " LIMIT " + limit;
      }

      // Unlike the plain trace queries, an offset of 0 is sent as OFFSET 0; only negative values
      // skip it.
      if (offset > -1) {
        command += " OFFSET " + offset;
      }

      statement = persistenceDB.getPreparedStatement(command);
      if (action != null) {
        statement.setString(1, action);
      }

      System.out.println("QUERY EVENTSCONTROLLER: " + command);

      resultset = statement.executeQuery();

      while (resultset.next()) {
        // A row may hold a TracePersistance wrapper or a bare Trace. When the wrapper has no
        // trace, the same JSON is read again as a Trace, and rows yielding neither are skipped.
        TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));

        if (tracePersistance.trace != null) {
          result.traces.add(tracePersistance.trace);
        } else {
          Trace trace = (Trace) Serialization.deserialize(Trace.class, resultset.getString(1));

          if (trace != null) {
            result.traces.add(trace);
          }
        }
      }
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return result;
  }

  /**
   * Returns conditions that each start with AND, so an empty string means no extra filter. The
   * event type is compared after casting the JSON value to integer. For Stack and Resource, the
   * right side is a quoted JSON string, so stack X is compared as JSON with "X". The action
   * condition uses ->> and compares text with the bound parameter.
   */
  private String createWhereEventsController(Integer eventType, String stack, String action, String service, String resource, String denominationController) {
    try {
      String where = "";

      if (eventType != null) {
        where += " AND ((value->'trace'->'Event type')::integer)=" + eventType;
      }

      if (stack != null) {
        where += " AND (value->'trace'->'Stack'::text)='\"" + escapeSql(stack) + "\"'";
      }

      if (action != null) {
        where += " AND value->'trace'->>'action' = ?";
      }

      if (service != null) {
        where += " AND service='" + escapeSql(service) + "'";
      }

      if (resource != null) {
        where += " AND (value->'trace'->'Resource'::text)='\"" + escapeSql(resource) + "\"'";
      }

      return where;
    } catch (Exception exception) {
    }

    return "";
  }

  /**
   * Fills total from a COUNT(*) over the same time and type filter, then fetches one page. order 1
   * sorts ascending, -1 descending, and any other value adds no ORDER BY. Example: 250 matching
   * rows with limit 50 and offset 100 give total 250 and at most 50 traces, starting at the 101st
   * in that order.
   */
  public TraceResult getTraces(String language, long timestampfrom, long timestampto, int type, int limit, int offset, int order, boolean viewTrolleyEvents, boolean viewMasterSlaveEvents) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    TraceResult result = new TraceResult();
    result.timestampfrom = timestampfrom;
    result.timestampto = timestampto;
    result.limit = limit;
    result.offset = offset;
    result.type = type;
    result.traces = new ArrayList<>();

    try {
      String command = "SELECT COUNT(*) FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;

      if (type > -1) {
        command += " AND type = " + type;
      }

      statement = persistenceDB.getPreparedStatement(command);

      resultset = statement.executeQuery();

      if (resultset.next()) {
        result.total = resultset.getInt(1);
      }

      // The count statement and result set are closed here before both variables are reused for
      // the page query; the finally block only closes the second pair.
      try {
        statement.close();
      } catch (Exception exception) {
      }
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      command = "SELECT value FROM traces WHERE timestamp >= " + timestampfrom + " AND timestamp <  " + timestampto;

      if (type > -1) {
        command += " AND type = " + type;
      }

      if (order == 1) {
        command += " ORDER BY timestamp ASC";
      } else if (order == -1) {
        command += " ORDER BY timestamp DESC";
      }

      if (limit > 0) {
        command += " LIMIT " + limit;
      }

      if (offset > -1) {
        command += " OFFSET " + offset;
      }

      statement = persistenceDB.getPreparedStatement(command);

      resultset = statement.executeQuery();

      while (resultset.next()) {
        TracePersistance tracePersistance = (TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1));

        if (tracePersistance.trace != null) {
          result.traces.add(tracePersistance.trace);
        } else {
          Trace trace = (Trace) Serialization.deserialize(Trace.class, resultset.getString(1));

          if (trace != null) {
            result.traces.add(trace);
          }
        }
      }
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return result;
  }

  /**
   * Unlike the other trace queries, the upper bound is inclusive, type 0 rather than -1 means any
   * type, and OFFSET and LIMIT are always sent. Matches are appended to traceresult.traces, which
   * therefore has to be an existing list.
   */
  public TraceResult getTraces(TraceResult traceresult) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    try {
      String command = "SELECT COUNT(*) FROM traces WHERE timestamp >= " + traceresult.timestampfrom + " AND timestamp <=  " + traceresult.timestampto;

      if (traceresult.type != 0) {
        // The type is compared with a quoted literal, which PostgreSQL converts to the column's
        // type.
        command += " AND type = '" + traceresult.type + "'";
      }

      if (traceresult.username != null) {
        command += " AND username = ?";
      }

      if (traceresult.application != null) {
        command += " AND application = ?";
      }

      if (traceresult.service != null) {
        command += " AND service = ?";
      }

      statement = persistenceDB.getPreparedStatement(command);

      // Parameters are numbered by a running counter, in the order the conditions were appended.
      // With username and service set, username is parameter 1 and service parameter 2.
      int parameter = 1;
      if (traceresult.username != null) {
        statement.setString(parameter++, traceresult.username);
      }
      if (traceresult.application != null) {
        statement.setString(parameter++, traceresult.application);
      }
      if (traceresult.service != null) {
        statement.setString(parameter++, traceresult.service);
      }

      resultset = statement.executeQuery();
      // COUNT(*) always returns exactly one row, so the result of next() is not checked.
      resultset.next();

      traceresult.total = resultset.getLong(1);

      statement.close();
      resultset.close();

      String command1 = "SELECT value FROM traces WHERE timestamp >= " + traceresult.timestampfrom + " AND timestamp <=  " + traceresult.timestampto;

      if (traceresult.type != 0) {
        command1 += " AND type = '" + traceresult.type + "'";
      }

      if (traceresult.username != null) {
        command1 += " AND username = ?";
      }

      if (traceresult.application != null) {
        command1 += " AND application = ?";
      }

      if (traceresult.service != null) {
        command1 += " AND service = ?";
      }

      // PostgreSQL accepts OFFSET and LIMIT in either order, so OFFSET first is valid.
      command1 += " ORDER BY timestamp ASC OFFSET " + traceresult.offset + " LIMIT " + traceresult.limit;

      statement = persistenceDB.getPreparedStatement(command1);

      // The page query repeats the same conditions, so the counter restarts at 1 and follows the
      // same order.
      parameter = 1;
      if (traceresult.username != null) {
        statement.setString(parameter++, traceresult.username);
      }
      if (traceresult.application != null) {
        statement.setString(parameter++, traceresult.application);
      }
      if (traceresult.service != null) {
        statement.setString(parameter++, traceresult.service);
      }

      resultset = statement.executeQuery();

      while (resultset.next()) {
        traceresult.traces.add(((TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1))).trace);
      }

      statement.close();
      resultset.close();
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return traceresult;
  }

  /**
   * Replaces the stored JSON of the trace row identified by its timestamp, type, username,
   * application and service; every row matching all five is rewritten.
   */
  public void updateTrace(Trace trace) throws Exception {
    Persistence persistence = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    PreparedStatement statement = null;
    try {
      String command = "UPDATE traces SET value=? WHERE timestamp=" + trace.timestamp + " ";
      command += " AND type = " + trace.type + " ";
      command += " AND username = '" + escapeSql(trace.username) + "'";
      command += " AND application = '" + escapeSql(trace.application) + "'";
      command += " AND service = '" + escapeSql(trace.service) + "'";

      statement = persistence.getPreparedStatement(command);

      // Sending a PGobject typed jsonb makes PostgreSQL receive the parameter as JSON, not as
      // plain text.
      PGobject jsonObject = new PGobject();
      jsonObject.setType("jsonb");
      jsonObject.setValue(Serialization.toString(new TracePersistance(trace)));
      statement.setObject(1, jsonObject);

      persistence.executeUpdate(statement);
    } finally {
      try {
        statement.close();
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Newest traces whose type is 4 or less, optionally for one application; limit 0 or less returns
   * them all.
   */
  public List<Trace> getLastTraces(String language, String application, int limit) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    List<Trace> traces = new ArrayList<>();

    try {
      String command = "SELECT value FROM traces WHERE type<=4 ";
      if (application != null) {
        command += " AND application = ?";
      }
      command += " ORDER BY timestamp DESC";
      if (limit > 0) {
        command += " LIMIT " + limit;
      }
      statement = persistenceDB.getPreparedStatement(command);
      if (application != null) {
        statement.setString(1, application);
      }
      resultset = statement.executeQuery();

      while (resultset.next()) {
        traces.add(((TracePersistance) Serialization.deserialize(TracePersistance.class, resultset.getString(1))).trace);
      }
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return traces;
  }

  /**
   * Works on a serialized clone of input, so the caller's filter object is not changed. The paging
   * arguments are copied into the clone, and its events are filled with trolley events whose
   * activation lies from timestampfrom up to but not including timestampto. type, order, limit and
   * offset follow the same conventions as the ordered getTraces.
   */
  public EventTrolleyResult getEventsTrolley(String language, long timestampfrom, long timestampto, int type, int limit, int offset, int order, EventTrolleyResult input) throws Exception {
    PreparedStatement statement = null;
    ResultSet resultset = null;
    Persistence persistenceDB = Shared.controllerDatabase.getHistoricalPersistance().get(0);

    // Cloning keeps every filter field of input, which createWhereEventsTrolley then reads from
    // the clone.
    EventTrolleyResult result = (EventTrolleyResult) Serialization.clone(input);
    result.timestampfrom = timestampfrom;
    result.timestampto = timestampto;
    result.limit = limit;
    result.offset = offset;
    result.type = type;
    result.events = new ArrayList<>();

    try {
      String where = createWhereEventsTrolley(result);

      String command = "SELECT value FROM eventstrolley WHERE activation >= " + timestampfrom + " AND activation <  " + timestampto;

      if (type > -1) {
        command += " AND type = " + type;
      }

      if (where.length() > 0) {
        command += where + " ";
      }

      if (order == 1) {
        command += " ORDER BY activation ASC";
      } else if (order == -1) {
        command += " ORDER BY activation DESC";
      }

      if (limit > 0) {
        command += " LIMIT " + limit;
      }

      if (offset > -1) {
        command += " OFFSET " + offset;
      }

      System.out.println("QUERY EVENTSTROLLEY: " + command);

      statement = persistenceDB.getPreparedStatement(command);

      resultset = statement.executeQuery();

      while (resultset.next()) {
        EventTrolley eventTrolley = (EventTrolley) Serialization.deserialize(EventTrolley.class, resultset.getString(1));

        result.events.add(eventTrolley);
      }
    } finally {
      try {
        resultset.close();
      } catch (Exception exception) {
      }

      try {
        statement.close();
      } catch (Exception exception) {
      }
    }

    return result;
  }

  /**
   * Each filter that is set adds one AND condition on a JSON key of value; an empty result means
   * no extra filter.
   */
  private String createWhereEventsTrolley(EventTrolleyResult result) {
    try {
      String where = "";

      if (result.doubleTW != null) {
        where += " AND value->'Trolley double'::text='" + result.doubleTW + "'";
      }

      if (result.variablePhase != null) {
        where += " AND value->'Variable phase'::text='" + result.variablePhase + "'";
      }

      if (result.waitingPhase != null) {
        where += " AND value->'Waiting phase'::text='" + result.waitingPhase + "'";
      }

      // Controllers become a parenthesised OR list: C1 and C2 give AND ( controller='C1'  OR
      // controller='C2' ).
      if (result.controllers != null && result.controllers.size() > 0) {
        String or = "";
        for (int i = 0; i < result.controllers.size(); i++) {
          or += " controller='" + escapeSql(result.controllers.get(i)) + "' ";

          if (i < result.controllers.size() - 1) {
            or += " OR ";
          }
        }

        where += " AND (" + or + ") ";
      }

      if (result.demandType != null) {
        // Demand types above 4 select inhibition demands: the stored inhibition type plus 4 has to
        // equal the filter, so 6 matches inhibition demand type 2. A filter of 4 or less is
        // compared with the plain demand type.
        if (result.demandType > 4) {
          where += " AND (((value->'Inhibition demand type')::integer)+4)=" + result.demandType;
        } else {
          where += " AND (((value->'Demand type')::integer))=" + result.demandType;
        }
      }

      if (result.detectorType != null) {
        where += " AND (((value->'Detector type')::integer))=" + result.detectorType;
      }

      if (result.direction != null) {
      }

      if (result.directionTw != null) {
      }

      if (result.phaseNumber != null) {
        where += " AND (((value->'Phase number')::integer))=" + result.phaseNumber;
      }

      if (result.plan != null) {
        where += " AND (((value->'Plan')::integer))=" + result.plan;
      }

      if (result.taRelation != null) {
        where += " AND (((value->'TA relation')::integer))=" + result.taRelation;
      }

      if (result.trolleyGroupStatus != null) {
        where += " AND (((value->'Trolley group status')::integer))=" + result.trolleyGroupStatus;
      }

      if (result.trolleyGroupStatusCounterDirection != null) {
        where += " AND (((value->'Trolley group status contravia')::integer))=" + result.trolleyGroupStatusCounterDirection;
      }

      if (result.trolleyPhaseType != null) {
        where += " AND (((value->'Trolley phase type')::integer))=" + result.trolleyPhaseType;
      }

      return where;
    } catch (Exception exception) {
    }

    return "";
  }

  /**
   * Steps the zoom from 0 to 31.5 in halves, 64 levels in all; the steps are exact because halves
   * are representable in float. For each level and configured name it reads an SVG, and only
   * non-empty data is kept. The first exception is logged and ends the whole loop, leaving the
   * symbols read so far.
   */
  public void readSymbols() throws Exception {
    this.mutexListSymbols.lockWrite();

    try {
      for (float i = 0; i < 32; i = i + 0.5f) {
        for (String symbolName : Shared.configuration.symbols) {
          DeviceSymbol symbol = new DeviceSymbol();
          symbol.type = this.deviceClassName;
          symbol.name = symbolName;
          symbol.zoom = i;

          int zoom = (int) i;
          // Concatenating a float gives 3.0 for level 3, so whole levels are rebuilt from the int
          // to give folder 3, while half levels keep names like 3.5.
          String resourceName = "data/" + Shared.getApplicationName() + "/symbols/" + i + "/" + symbolName + ".svg";
          if (zoom == i) {
            resourceName = "data/" + Shared.getApplicationName() + "/symbols/" + zoom + "/" + symbolName + ".svg";
          }

          File file = new File(resourceName);

          // A file on disk takes precedence over the resource of the same path bundled on the
          // classpath.
          if (file.exists()) {
            symbol.dataSVG = Files.readAllBytes(file.toPath());
          } else {
            symbol.dataSVG = Resources.getResourceBytes(resourceName);
          }

          if (symbol.dataSVG.length > 0) {
            this.lsymbols.add(symbol);
          }
        }
      }
    } catch (Exception exception) {
      Shared.println(Shared.getMessage("Model"), exception);
    } finally {
      this.mutexListSymbols.releaseWrite();
    }
  }

  public DeviceSymbol[] getSymbols() {
    this.mutexListSymbols.lockRead();

    try {
      return lsymbols.toArray(new DeviceSymbol[lsymbols.size()]);
    } finally {
      this.mutexListSymbols.releaseRead();
    }
  }

  /**
   * Clients send the timestamp they last saw. They get every symbol only if symbols were read
   * after that moment, otherwise an empty array.
   */
  public DeviceSymbol[] getSymbols(long timestamp) {
    if (this.configurationSymbolsTimestamp > timestamp) {
      return getSymbols();
    }

    return new DeviceSymbol[0];
  }

  /**
   * The list starts with an empty entry before the names. Types match ignoring case, and a name
   * appears once per zoom level where its file was found, so a symbol present at 3 levels is
   * listed 3 times.
   */
  public List<Object> getSymbolsNames(String type) {
    List<Object> result = new ArrayList<>();

    this.mutexListSymbols.lockRead();

    try {
      result.add("");

      for (DeviceSymbol symbol : this.lsymbols) {
        if (symbol.type.equalsIgnoreCase(type)) {
          result.add(symbol.name);
        }
      }
    } finally {
      this.mutexListSymbols.releaseRead();
    }

    return result;
  }

  /**
   * Looks in the timeless store, not in memory, for an application whose service name matches
   * ignoring case. No match, or any error, gives null.
   */
  public Application getApplicationService(String serviceName) {
    try {
      Device[] devices = getDevicesExternal(Application.class.getName());

      for (Device device : devices) {
        if (device instanceof Application) {
          Application application = (Application) device;

          if (application.getDeviceInformation().serverServiceName.equalsIgnoreCase(serviceName)) {
            return application;
          }
        }
      }

      return null;
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Returns only the running application from controllerStatus, and only if it changed after
   * timestamp.
   */
  public Application[] getApplication(long timestamp) throws Exception {
    Application application = Shared.controllerStatus.getApplication();

    if (application.getLastTimestampUpdate() > timestamp) {
      return new Application[]{application};
    }

    return new Application[0];
  }

  /**
   * Historical records of this application with timestamps strictly between the two bounds.
   */
  public Application[] getApplication(long timestamp1, long timestamp2) throws Exception {
    String identifier = Shared.controllerStatus.getApplication().getIdentifier();

    String where = "type = '" + Application.class.getName() + "' AND timestamp > " + timestamp1 + " AND timestamp < " + timestamp2;

    if (identifier != null && identifier.length() > 0) {
      where += " AND identifier = '" + identifier + "'";
    }

    List<Device> result = DevicePersistenceHistorical.getDevices(Shared.controllerDatabase.historical_getObject(DevicePersistenceHistorical.class.getName(), where));

    return result.toArray(new Application[result.size()]);
  }

  /**
   * An error in the timeless write is ignored so the historical write still runs. That write gets
   * the same partition recovery, and its other errors are dropped.
   */
  public void updateApplication(Application application) {
    if (Shared.configuration.database != null) {
      try {
        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(application));
      } catch (Exception exception) {
      }

      try {
        Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(application));
      } catch (PSQLException exception) {
        if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(application.getLastTimestampUpdate());
          calendar.set(Calendar.DAY_OF_MONTH, 1);
          calendar.set(Calendar.HOUR_OF_DAY, 0);
          calendar.set(Calendar.MINUTE, 0);
          calendar.set(Calendar.SECOND, 0);
          calendar.set(Calendar.MILLISECOND, 0);

          SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
          String tablename = "devices_" + format.format(calendar.getTimeInMillis());

          long startdate = calendar.getTimeInMillis();
          calendar.add(Calendar.MONTH, 1);
          long enddate = calendar.getTimeInMillis();

          String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF devices FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
          try {
            Shared.controllerDatabase.historical_update(query);
          } catch (Exception ee) {
          }

          this.executeAlterTableDevicesVacuum(true, tablename);

          // Intentomos el update sin gestión de la partición.
          try {
            Shared.controllerDatabase.historical_updateOrAddObject(new DevicePersistenceHistorical(application));
          } catch (Exception ee) {
            Shared.println(Shared.getMessage("Model"), ee);
          }
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Actions go to a separate actions table partitioned by month of request time. A missing
   * partition is created as actions_yyyy_MM from the month of requestTimestamp and gets the
   * actions autovacuum settings before the single retry.
   */
  public void addAction(DeviceAction action) {
    if (Shared.configuration.database != null) {
      try {
        DevicePersistenceAction persistenceAction = new DevicePersistenceAction(action);

        try {
          Shared.controllerDatabase.historical_addObject(persistenceAction);
        } catch (PSQLException exception) {
          if (exception.getMessage().toUpperCase().indexOf("NO PARTITION OF RELATION") > -1 || exception.getMessage().toUpperCase().indexOf("NO SE ENCONTRÓ UNA PARTICIÓN") > -1) {
            Calendar calendar = Calendar.getInstance();
            // The partition month comes from the action's requestTimestamp, not from any device
            // timestamp.
            calendar.setTimeInMillis(action.requestTimestamp);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM");
            String tablename = "actions_" + format.format(calendar.getTimeInMillis());

            long startdate = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            long enddate = calendar.getTimeInMillis();

            String query = "CREATE TABLE IF NOT EXISTS " + tablename + " PARTITION OF actions FOR VALUES FROM ('" + startdate + "') TO ('" + enddate + "')";
            try {
              Shared.controllerDatabase.historical_update(query);
            } catch (Exception ee) {
            }

            this.executeAlterTableActionsVacuum(true, tablename);

            // Intentomos el update sin gestión de la partición.
            try {
              Shared.controllerDatabase.historical_addObject(persistenceAction);
            } catch (Exception ee) {
              Shared.println(Shared.getMessage("Model"), ee);
            }
          }
        } catch (Exception exception) {
        }
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Passes null, which getActions(String) turns into a query for all stored actions with no
   * condition.
   */
  public List<DeviceAction> getActions() {
    return getActions(null);
  }

  /**
   * Both bounds are exclusive.
   */
  public List<DeviceAction> getActions(long timestamp1, long timestamp2) {
    String where = "timestamp > " + timestamp1 + " AND timestamp < " + timestamp2;
    return getActions(where);
  }

  /**
   * The caller's where text is appended after AND as raw SQL, so it must be a complete condition;
   * both time bounds are exclusive.
   */
  public List<DeviceAction> getActions(long timestamp1, long timestamp2, String where) {
    return getActions("timestamp > " + timestamp1 + " AND timestamp < " + timestamp2 + " AND " + where);
  }

  /**
   * Returns null, not an empty list, when no database is configured or the query fails, so callers
   * need a null check.
   */
  public List<DeviceAction> getActions(String where) {
    List<DeviceAction> result = null;

    try {
      if (Shared.configuration.database != null) {
        if (where == null) {
          result = DevicePersistenceAction.getActions(Shared.controllerDatabase.historical_getObject(DevicePersistenceAction.class.getName()));
        } else {
          result = DevicePersistenceAction.getActions(Shared.controllerDatabase.historical_getObject(DevicePersistenceAction.class.getName(), where));
        }
      }
    } catch (Exception exception) {

    }

    return result;
  }

  /**
   * Sets autovacuum storage parameters on one table, normally a partition just created. Each ALTER
   * runs in its own try, so one failing leaves the others applied. With scale factor 0.0 and
   * threshold 1000, PostgreSQL triggers vacuum and analyze after threshold + scale factor × rows =
   * 1000 changed rows, whether the table holds 10,000 rows or 1,000,000.
   */
  public void executeAlterTableDevicesVacuum(boolean vacuum, String tablename) {
    try {
      String enabled = "true";

      if (vacuum == false) {
        enabled = "false";
      }

      String autovacuum_enabled = Shared.getPropertyValueString("devices.autovacuum_enabled");
      String autovacuum_vacuum_scale_factor = Shared.getPropertyValueString("devices.autovacuum_vacuum_scale_factor");
      String autovacuum_vacuum_threshold = Shared.getPropertyValueString("devices.autovacuum_vacuum_threshold");
      String autovacuum_analyze_scale_factor = Shared.getPropertyValueString("devices.autovacuum_analyze_scale_factor");
      String autovacuum_analyze_threshold = Shared.getPropertyValueString("devices.autovacuum_analyze_threshold");

      if (autovacuum_enabled == null) {
        autovacuum_enabled = enabled;
      }

      if (autovacuum_vacuum_scale_factor == null) {
        autovacuum_vacuum_scale_factor = "0.0";
      }

      if (autovacuum_vacuum_threshold == null) {
        autovacuum_vacuum_threshold = "1000";
      }

      if (autovacuum_analyze_scale_factor == null) {
        autovacuum_analyze_scale_factor = "0.0";
      }

      if (autovacuum_analyze_threshold == null) {
        autovacuum_analyze_threshold = "1000";
      }

      try {
        // The vacuum flag switches autovacuum for both the table and its TOAST table.
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_enabled = " + enabled + ", toast.autovacuum_enabled = " + enabled + ")");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_scale_factor = 0.0)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_threshold = 1000)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_scale_factor = 0.0)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_threshold = 1000)");
      } catch (Exception exception) {

      }

    } catch (Exception exception) {
    }
  }

  /**
   * Same settings as for device partitions, applied to an actions partition.
   */
  public void executeAlterTableActionsVacuum(boolean vacuum, String tablename) {
    try {
      String enabled = "true";

      if (vacuum == false) {
        enabled = "false";
      }

      String autovacuum_enabled = Shared.getPropertyValueString("actions.autovacuum_enabled");
      String autovacuum_vacuum_scale_factor = Shared.getPropertyValueString("actions.autovacuum_vacuum_scale_factor");
      String autovacuum_vacuum_threshold = Shared.getPropertyValueString("actions.autovacuum_vacuum_threshold");
      String autovacuum_analyze_scale_factor = Shared.getPropertyValueString("actions.autovacuum_analyze_scale_factor");
      String autovacuum_analyze_threshold = Shared.getPropertyValueString("actions.autovacuum_analyze_threshold");

      if (autovacuum_enabled == null) {
        autovacuum_enabled = enabled;
      }

      if (autovacuum_vacuum_scale_factor == null) {
        autovacuum_vacuum_scale_factor = "0.0";
      }

      if (autovacuum_vacuum_threshold == null) {
        autovacuum_vacuum_threshold = "1000";
      }

      if (autovacuum_analyze_scale_factor == null) {
        autovacuum_analyze_scale_factor = "0.0";
      }

      if (autovacuum_analyze_threshold == null) {
        autovacuum_analyze_threshold = "1000";
      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_enabled = " + enabled + ", toast.autovacuum_enabled = " + enabled + ")");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_scale_factor = 0.0)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_threshold = 1000)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_scale_factor = 0.0)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_threshold = 1000)");
      } catch (Exception exception) {

      }

    } catch (Exception exception) {
    }
  }

  /**
   * Same settings again, applied to a traces table.
   */
  public void executeAlterTableTracesVacuum(boolean vacuum, String tablename) {
    try {
      String enabled = "true";

      if (vacuum == false) {
        enabled = "false";
      }

      String autovacuum_enabled = Shared.getPropertyValueString("traces.autovacuum_enabled");
      String autovacuum_vacuum_scale_factor = Shared.getPropertyValueString("traces.autovacuum_vacuum_scale_factor");
      String autovacuum_vacuum_threshold = Shared.getPropertyValueString("traces.autovacuum_vacuum_threshold");
      String autovacuum_analyze_scale_factor = Shared.getPropertyValueString("traces.autovacuum_analyze_scale_factor");
      String autovacuum_analyze_threshold = Shared.getPropertyValueString("traces.autovacuum_analyze_threshold");

      if (autovacuum_enabled == null) {
        autovacuum_enabled = enabled;
      }

      if (autovacuum_vacuum_scale_factor == null) {
        autovacuum_vacuum_scale_factor = "0.0";
      }

      if (autovacuum_vacuum_threshold == null) {
        autovacuum_vacuum_threshold = "1000";
      }

      if (autovacuum_analyze_scale_factor == null) {
        autovacuum_analyze_scale_factor = "0.0";
      }

      if (autovacuum_analyze_threshold == null) {
        autovacuum_analyze_threshold = "1000";
      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_enabled = " + enabled + ", toast.autovacuum_enabled = " + enabled + ")");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_scale_factor = 0.0)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_vacuum_threshold = 1000)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_scale_factor = 0.0)");
      } catch (Exception exception) {

      }

      try {
        Shared.controllerDatabase.historical_update("ALTER TABLE " + tablename + " SET (autovacuum_analyze_threshold = 1000)");
      } catch (Exception exception) {

      }

    } catch (Exception exception) {
    }
  }

  /**
   * Newest historical timestamp at or before timestamp1 for this device class, and for the
   * identifier if one is given. Used by the ranged getDevices to widen its start.
   */
  private long getLastTimestamp(String identifier, long timestamp1) throws java.rmi.ServerException, Exception {
    ResultSet result = null;

    try {
      String where = "type = '" + this.deviceClassName + "' AND timestamp <= " + timestamp1;

      if (identifier != null && identifier.length() > 0) {
        where += " AND identifier = '" + escapeSql(identifier) + "'";
      }

      String command = "SELECT timestamp FROM DEVICES WHERE " + where + " ORDER BY timestamp DESC limit 1";

      result = Shared.controllerDatabase.getHistoricalPersistance().get(0).executeQuery(command);
      // With no matching record next() returns false and getLong throws; the catch then falls
      // through, and timestamp1 itself is returned.
      result.next();

      return result.getLong(1);
    } catch (Exception exception) {
    } finally {
      try {
        result.close();
      } catch (Exception exception) {

      }
    }

    return timestamp1;
  }

  /**
   * Delegates by identifier, so the same device always maps to the same lock.
   */
  protected Mutex getMutex(Device device) {
    return this.getMutex(device.getIdentifier());
  }

  /**
   * Synchronized on the model, so two threads asking for a new identifier at the same time get the
   * same Mutex rather than two different ones.
   */
  protected synchronized Mutex getMutex(String identifier) {
    Mutex mutex = this.mmutex.get(identifier);

    if (mutex == null) {
      mutex = new Mutex();

      this.mmutex.put(identifier, mutex);
    }

    return mutex;
  }
}
