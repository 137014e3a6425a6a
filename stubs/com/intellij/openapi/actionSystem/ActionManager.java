// Stand-in for the host IDE's action manager: the registered actions under their ids.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionManager {
  private static final ActionManager instance = new ActionManager();
  private final Map<String, AnAction> actions = new LinkedHashMap<>();

  public static ActionManager getInstance() {
    return instance;
  }

  public synchronized void registerAction(String actionId, AnAction action) {
    // An id that is already taken gets the new action here, whereas the IDE reports the duplicate
    // and keeps the first action.
    actions.put(actionId, action);
  }

  public synchronized void unregisterAction(String actionId) {
    actions.remove(actionId);
  }

  public synchronized AnAction getAction(String actionId) {
    return actions.get(actionId);
  }

  public synchronized String getId(AnAction action) {
    for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
      if (entry.getValue() == action) return entry.getKey();
    }
    return null;
  }

  public synchronized List<String> getActionIdList(String idPrefix) {
    List<String> ids = new ArrayList<>();
    for (String id : actions.keySet()) {
      if (id.startsWith(idPrefix)) ids.add(id);
    }
    return ids;
  }
}
