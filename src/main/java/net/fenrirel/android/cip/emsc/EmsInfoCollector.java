/*
 * Holds request values as EmsInfoElement objects keyed by id, read by key from the device or
 * configuration property lists of the shared EmsInfoProvider. Subclasses fill it through
 * putElement in their constructors. They also override getExtraParams and getRequestUrl, which
 * return empty strings here.
 */
package net.fenrirel.android.cip.emsc;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import net.fenrirel.android.cip.DebugConfig;

public class EmsInfoCollector {

  protected HashMap<Integer, EmsInfoElement> elements = new HashMap<Integer, EmsInfoElement>();
  protected ElementNameMap elementNames = new ElementNameMap();
  private EmsInfoProvider configProvider;

  EmsInfoCollector(Context context) {
    // Runs after the field initialisers, so elements is empty at this point, and configProvider is
    // not yet set.
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("values " + this.elements.size() + " " + this.elements.toString());
    this.configProvider = EmsInfoProvider.getInstance(context);
  }

  private void addElement(EmsInfoElement element) {
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("put " + element.toString());
    this.elements.put(Integer.valueOf(element.getId()), element);
  }

  public String getExtraParams() {
    return "";
  }

  String getConfigurationInfo(String key) {
    // getProperties builds a new Properties object on each call; a missing key gives null.
    String value = this.configProvider.getProperties(EmsInfoProvider.TYPE_CONFIGURATION).getProperty(key);
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("getConfigurationInfo " + key + " " + value);

    return value;
  }

  EmsInfoElement getElement(int id) {
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("get " + id);
    return this.elements.get(Integer.valueOf(id));
  }

  void putElement(int id, String value) {
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("putElement " + id + " " + value);
    // Null values are dropped, so getElement returns null for that id; a second value for the same
    // id replaces the first.
    if (value == null)
      return;
    addElement(new EmsInfoElement(id, value));
  }

  public String getRequestUrl() {
    return new String();
  }

  String getDeviceInfo(String key) {
    String value = this.configProvider.getProperties(EmsInfoProvider.TYPE_DEVICE).getProperty(key);
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("getDeviceInfo " + key + " " + value);
    return value;
  }

  @Override
  public String toString() {
    if (DebugConfig.loggingEnabled) AppLogger.logDebug("toString " + this.elements.toString());
    String returnValue = new String();
    // HashMap order is unspecified, and entries are joined with no separator, so "2:a" and "3:b"
    // become "2:a3:b".
    Iterator it = this.elements.keySet().iterator();
    while (it.hasNext()) {
      int key = ((Integer) it.next()).intValue();
      EmsInfoElement cle = (EmsInfoElement) this.elements.get(Integer.valueOf(key));
      returnValue = returnValue + cle.toString();
    }
    return returnValue;
  }
}
