/*
 * Loads a JSON asset of property definitions on a background thread into lookup tables, then turns
 * property names or per-module SOAP action lists into MDAction objects. load creates an empty
 * instance and hands it to Reader, which reads the asset and fills the device and module property
 * maps, the complex maps built from them, and an index from HNAP action name to property names,
 * then passes the instance to the callback. getDeviceAction builds device actions by name once
 * mLoaded is set. getSupportedModuleActions sends each module's action list through the HNAP index
 * and attaches the results to the module, the device or the module's virtual device.
 */
package com.obnonor.dch.device;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MDHnapMapping {
  private static final String TAG = "MDHnapMapping";

  private static final String BINDINGS_FILE = "properties.json";

  /**
   * Receives the filled mapping from the loader thread; it is called only when reading and parsing
   * succeed, and it runs on that background thread, not the caller's.
   */
  public interface OnResultListener<T> {
    void onResult(T result);
  }

  /**
   * Set by load once the reader thread has been started; getDeviceAction returns null while it is
   * false.
   */
  private boolean mLoaded = false;

  /**
   * Simple device properties keyed by property name, from the deviceProperties section.
   */
  private Map<String, MDProperty> mDeviceProperties;
  /**
   * Each complex device name maps to the simple device properties listed in its actions array, in
   * that order, with unknown names dropped.
   */
  private Map<String, List<MDProperty>> mComplexDeviceProperties;

  /**
   * Simple module properties keyed by property name, from the moduleProperties section.
   */
  private Map<String, MDProperty> mModuleProperties;
  /**
   * Each complex module name maps to the simple module properties listed in its actions array, in
   * that order, with unknown names dropped.
   */
  private Map<String, List<MDProperty>> mComplexModuleProperties;

  /**
   * Used for checking provided SOAP action list for availability of registered module
   * properties.
   */
  private Map<String, List<String>> mHnapModuleProperties;

  /**
   * Top-level section keys of the asset; each section is optional and is skipped when absent.
   */
  private static final String MAPPING_DEVICE = "deviceProperties";
  private static final String MAPPING_DEVICE_COMPLEX = "devicePropertiesComplex";
  private static final String MAPPING_MODULE = "moduleProperties";
  private static final String MAPPING_MODULE_COMPLEX = "modulePropertiesComplex";

  // These 2 actions are always added to the SOAP action list of every module.
  private static final String GENERIC_GET_MODULE_ENABLED = "GetModuleEnabled";
  private static final String GENERIC_SET_MODULE_ENABLED = "SetModuleEnabled";

  /**
   * Keys read from each entry of the SOAP action list passed to getSupportedModuleActions.
   */
  private static final String PROP_MODULE_ID = "ModuleID";
  private static final String PROP_ACTION_LIST = "Action";

  /**
   * Only load creates instances, so every mapping is filled by Reader before it reaches the
   * callback.
   */
  private MDHnapMapping() {
    mDeviceProperties = new HashMap<String, MDProperty>();
    mComplexDeviceProperties = new HashMap<String, List<MDProperty>>();
    mModuleProperties = new HashMap<String, MDProperty>();
    mComplexModuleProperties = new HashMap<String, List<MDProperty>>();
    mHnapModuleProperties = new HashMap<String, List<String>>();
  }

  /**
   * Returns at once; the callback fires later on a new thread, and not at all if the asset is
   * missing or unreadable, or if its JSON does not fit the expected layout.
   */
  public static void load(final Context context,
                          final OnResultListener<MDHnapMapping> callback) {
    final MDHnapMapping mapping = new MDHnapMapping();
    Reader.readMapping(context, mapping, callback);
    mapping.mLoaded = true;
  }

  /**
   * Parse and wire all supported Module actions.
   * @param soapActionList list of SOAP actions supported per module id
   */
  @SuppressWarnings("unchecked")
  void getSupportedModuleActions(final MDDevice device, final JSONArrayList<Object> soapActionList) {
    // soapActionList is a JSONArray of JSONObject where each contains complete list
    // of SOAP Actions supported by that particular module id.
    for (final Object actionListObject : soapActionList) {
      JSONObject actionListItem = (JSONObject) actionListObject;
      try {
        // A missing or non-numeric ModuleID throws JSONException, which skips just this entry and
        // moves on to the next.
        final int moduleId = actionListItem.getInt(PROP_MODULE_ID);
        final MDModule module = device.getModule(moduleId);
        if (module == null) {
          // If a module corresponding to specified module id doesn't exists,
          // it means that we cannot do any GET/SET actions on that module.
          LogUtil.w(TAG, "Failed to find module by id specified in mapping");
          continue;
        }

        final MDVirtualDevice virDevice = module.getVirtualDevice();

        final JSONArrayList<Object> soapActions =
            new JSONArrayList<Object>(actionListItem.getJSONArray(PROP_ACTION_LIST));
        // Records names with the verb removed, so GetX and SetX for the same X are handled once;
        // for example, GetModuleEnabled and SetModuleEnabled both reduce to ModuleEnabled, and
        // only the first is processed.
        HashMap<String, Boolean> woVerbSoapAction = new HashMap<String, Boolean>();

        // The two generic enable actions go first, so every module gets ModuleEnabled handling
        // even when its own list omits them.
        soapActions.add(0, GENERIC_GET_MODULE_ENABLED);
        soapActions.add(1, GENERIC_SET_MODULE_ENABLED);

        for (final Object soapAction : soapActions) {
          String soapActionStr = (String) soapAction;
          try {
            // strip the verb prefix
            if (soapActionStr.startsWith("Get")) {
              soapActionStr = soapActionStr.substring(3);
            } else if (soapActionStr.startsWith("Set")) {
              soapActionStr = soapActionStr.substring(3);
            } else if (soapActionStr.startsWith("Clean")) {
              soapActionStr = soapActionStr.substring(5);
            }
          } catch (IndexOutOfBoundsException e) {
            // don't care
          }
          if (woVerbSoapAction.containsKey(soapActionStr)) {
            continue;
          }

          woVerbSoapAction.put(soapActionStr, true);

          // check if this is a standalone action or a complex property
          // to form in (as) MDAction
          List<String> actionNames = mHnapModuleProperties.get(soapActionStr);
          // The stripped name is matched against the hnap values from the mapping; names with no
          // match are ignored, and otherwise every property or complex property registered under
          // that value is built.
          if (actionNames != null) {
            for (String actionName : actionNames) {
              // A name found in the complex table yields one child action per sub property,
              // grouped under a parent action named after the complex entry.
              List<MDProperty> subProps = mComplexModuleProperties.get(actionName);
              if (subProps != null) {
                // actionName is a complex property made of sub properties
                final List<MDAction> subActions = new ArrayList<MDAction>();
                for (final MDProperty subProp : subProps) {
                  final MDAction subAction = new MDAction(device,
                                                          moduleId,
                                                          subProp);
                  subActions.add(subAction);
                }
                final MDAction action = new MDAction(device, actionName, moduleId, subActions);
                // Built-in modules attach the action to the device itself; other modules attach it
                // to their virtual device, and the action is not attached when none is set.
                if (module != null && module.isBuiltin()) {
                  // TODO: here we might need to think about virtual device of module as well..
                  device.addAction(action);
                } else {
                  if (virDevice != null) {
                    virDevice.addAction(action);
                  }
                }
              } else {
                // Not a complex
                final MDProperty prop = mModuleProperties.get(actionName);
                // Every name in the HNAP index comes from either moduleProperties or
                // modulePropertiesComplex, so a name absent from the complex table is found here.
                final MDAction action = new MDAction(device, moduleId, prop);
                // Simple actions are also stored on the module; the module's addAction keeps the
                // first action registered under each name.
                module.addAction(action);
                if (module.isBuiltin()) {
                  // TODO: here we might need to think about virtual device of module as well..
                  device.addAction(action);
                } else {
                  if (virDevice != null) {
                    virDevice.addAction(action);
                  }
                }
              }
            }
          }
        }
        if (virDevice != null) {
          LogUtil.d(TAG, "Virtual device " + virDevice.getDisplayName() +
                         " actions: " + virDevice.getActions());
        }
      } catch (JSONException e) {
        // A malformed entry is logged and skipped; actions already attached from it stay in place.
        LogUtil.w(TAG, "Failed to read SOAP action list from JSON: " + e.getMessage());
      }
    }

    LogUtil.d(TAG, "Device " + device.getDisplayName() + " actions: " + device.getActions());
  }

  /**
   * Builds a fresh MDAction on each call. A complex name wins over a simple one with the same
   * name, and null is returned when the mapping is not loaded or the name is unknown.
   */
  public MDAction getDeviceAction(final MDDevice device, final String name) {
    MDAction action = null;
    if (mLoaded) {
      List<MDProperty> subProps = mComplexDeviceProperties.get(name);
      if (subProps != null) {
        List<MDAction> subActions = new ArrayList<MDAction>();
        for (final MDProperty subProp : subProps) {
          MDAction subAction = new MDAction(device, subProp);
          subActions.add(subAction);
        }
        action = new MDAction(device, name, subActions);
      } else {
        MDProperty p = mDeviceProperties.get(name);
        if (p != null) {
          action = new MDAction(device, p);
        }
      }
    }
    return action;
  }

  /**
   * Holds the steps that read the asset and fill a mapping instance.
   */
  private static class Reader {
    public static void readMapping(final Context context,
                                   final MDHnapMapping mapping,
                                   final OnResultListener<MDHnapMapping> callback) {
      // Reading and parsing run on a new thread so load does not block; any error is logged and
      // the callback is not called.
      new Thread() {
        @Override
        public void run() {
          try {
            JSONObject mappingJSON = readMappingFile(context);
            parseMapping(mappingJSON, mapping);
            callback.onResult(mapping);
          } catch (JSONException e) {
            LogUtil.e(TAG, "Failed to parse HNAP mappings from file: " + e.getMessage());
            e.printStackTrace();
          } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "Specified HNAP mapping file was not found: " + e.getMessage());
          } catch (IOException e) {
            LogUtil.e(TAG, "Failed to read HNAP mapping file: " + e.getMessage());
          }
        }
      }.start();
    }

    /**
     * Reads properties.json from the app assets in full, joins its lines without their line breaks
     * and parses the result as one JSON object.
     */
    private static JSONObject readMappingFile(final Context context)
        throws JSONException, IOException {
      AssetManager assetManager = context.getAssets();
      BufferedReader reader = new BufferedReader(new InputStreamReader(
                                                 assetManager.open(BINDINGS_FILE)));
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line);
      }
      reader.close();
      return new JSONObject(stringBuilder.toString());
    }

    /**
     * hnap and type are required and throw JSONException when absent; the get, set and clean names
     * and their argument objects are optional and are passed on as null when missing.
     */
    private static MDProperty parsePropertyMapping(final String propertyName,
                                                   final JSONObject propertyJSON)
        throws JSONException {
      final String hnapAction = propertyJSON.getString("hnap");
      final MDProperty.Type type = MDProperty.Type.fromString(propertyJSON.getString("type"));

      final String compoundNameGET;
      if (propertyJSON.has("get")) {
        compoundNameGET = propertyJSON.getString("get");
      } else {
        compoundNameGET = null;
      }
      final String compoundNameSET;
      if (propertyJSON.has("set")) {
        compoundNameSET = propertyJSON.getString("set");
      } else {
        compoundNameSET = null;
      }
      final String compoundNameCLEAN;
      if (propertyJSON.has("clean")) {
        compoundNameCLEAN = propertyJSON.getString("clean");
      } else {
        compoundNameCLEAN = null;
      }

      final JSONObject argsGET = propertyJSON.optJSONObject("getArgs");
      final JSONObject argsSET = propertyJSON.optJSONObject("setArgs");
      final JSONObject argsCLEAN = propertyJSON.optJSONObject("cleanArgs");
      final MDProperty.Builder b = MDProperty.Builder.create(propertyName,
                                                             hnapAction,
                                                             type)
          .setCompoundName(compoundNameGET, compoundNameSET, compoundNameCLEAN)
          .setArgs(MDHnap.Verb.Get, argsGET)
          .setArgs(MDHnap.Verb.Set, argsSET)
          .setArgs(MDHnap.Verb.Clean, argsCLEAN);

      // also set all "special" properties
      final JSONObject specialJSON = propertyJSON.optJSONObject("special");
      if (specialJSON != null) {
        Iterator<String> specialIt = specialJSON.keys();
        while (specialIt.hasNext()) {
          String specialName = specialIt.next();
          // value types are not checked against their keys
          Object specialValue = specialJSON.get(specialName);
          b.setSpecial(specialName, specialValue);
        }
      }

      // if this property is an INT or LONG, also try to parse
      // if we define any range for validation purpose.
      if (type == MDProperty.Type.INT || type == MDProperty.Type.LONG) {
        // Only the first two elements are read; a shorter array throws JSONException, which aborts
        // the whole parse and skips the callback.
        final JSONArray range = propertyJSON.optJSONArray("range");
        if (range != null) {
          b.setRange(range.getInt(0), range.getInt(1));
        }
      }

      return b.build();
    }

    @SuppressWarnings("unchecked")
    private static void parseMapping(final JSONObject mappingJSON,
                                     final MDHnapMapping mapping)
                                     throws JSONException {
      // Sections are parsed in this order because each complex section looks up names in the
      // simple map filled just before it; a complex entry that lists a name not in that map leaves
      // it out.
      if (mappingJSON.has(MAPPING_DEVICE)) {
        final JSONObject deviceMappingJSON = mappingJSON.getJSONObject(MAPPING_DEVICE);
        for (Iterator<String> it = deviceMappingJSON.keys(); it.hasNext();) {
          final String propertyName = it.next();
          final JSONObject propertyJSON = deviceMappingJSON.getJSONObject(propertyName);

          final MDProperty property = parsePropertyMapping(propertyName, propertyJSON);
          mapping.mDeviceProperties.put(propertyName, property);
        }
      }

      if (mappingJSON.has(MAPPING_DEVICE_COMPLEX)) {
        final JSONObject deviceMappingComplexJSON = mappingJSON.getJSONObject(
            MAPPING_DEVICE_COMPLEX);
        for (Iterator<String> it = deviceMappingComplexJSON.keys(); it.hasNext();) {
          final String complexName = it.next();
          final JSONObject complexJSON = deviceMappingComplexJSON.getJSONObject(complexName);

          final JSONArrayList<String> actionsListJSON =
              new JSONArrayList<String>(complexJSON.getJSONArray("actions"));
          final List<MDProperty> list = new ArrayList<MDProperty>();
          for (final String actionName : actionsListJSON) {
            MDProperty p = mapping.mDeviceProperties.get(actionName);
            if (p != null) {
              list.add(p);
            }
          }
          mapping.mComplexDeviceProperties.put(complexName, list);
        }
      }

      // builtin module actions
      if (mappingJSON.has(MAPPING_MODULE)) {
        final JSONObject moduleMappingJSON = mappingJSON.getJSONObject(MAPPING_MODULE);
        for (Iterator<String> it = moduleMappingJSON.keys(); it.hasNext();) {
          final String propertyName = it.next();
          final JSONObject propertyJSON = moduleMappingJSON.getJSONObject(propertyName);

          final MDProperty property = parsePropertyMapping(propertyName, propertyJSON);
          mapping.mModuleProperties.put(propertyName, property);

          // Several property names can share one hnap value, so each value maps to a list in parse
          // order; two properties a and b with hnap Foo give Foo mapped to [a, b].
          List<String> hnapPropertiesList = mapping.mHnapModuleProperties.get(property.hnap());
          if (hnapPropertiesList == null) {
            hnapPropertiesList = new ArrayList<String>();
            mapping.mHnapModuleProperties.put(property.hnap(), hnapPropertiesList);
          }
          hnapPropertiesList.add(propertyName);
        }
      }

      if (mappingJSON.has(MAPPING_MODULE_COMPLEX)) {
        final JSONObject moduleMappingComplexJSON = mappingJSON.getJSONObject(
            MAPPING_MODULE_COMPLEX);
        for (Iterator<String> it = moduleMappingComplexJSON.keys(); it.hasNext();) {
          final String complexName = it.next();
          final JSONObject complexJSON = moduleMappingComplexJSON.getJSONObject(complexName);

          final JSONArrayList<String> actionsListJSON =
              new JSONArrayList<String>(complexJSON.getJSONArray("actions"));
          final List<MDProperty> list = new ArrayList<MDProperty>();
          for (final String actionName : actionsListJSON) {
            MDProperty p = mapping.mModuleProperties.get(actionName);
            if (p != null) {
              list.add(p);
            }
          }
          mapping.mComplexModuleProperties.put(complexName, list);

          // Complex module entries also register under their own required hnap value, so one SOAP
          // action can select a complex property alongside simple ones that share the value.
          String hnap = complexJSON.getString("hnap");
          List<String> hnapPropertiesList = mapping.mHnapModuleProperties.get(hnap);
          if (hnapPropertiesList == null) {
            hnapPropertiesList = new ArrayList<String>();
            mapping.mHnapModuleProperties.put(hnap, hnapPropertiesList);
          }
          hnapPropertiesList.add(complexName);
        }
      }

    }
  }
}
