/*
 * Declares access to a set of modules: their count, their list and lookup by numeric id.
 */
package com.obnonor.dch.device;

import java.util.List;

public interface MDModuleContainer {
  int numModules();
  List<MDModule> getModules();
  MDModule getModule(int id);
}
