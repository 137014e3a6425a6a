// Stand-in for the host IDE's platform data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.vfs.VirtualFile;

public class PlatformDataKeys {
  public static final DataKey<VirtualFile[]> VIRTUAL_FILE_ARRAY = DataKey.create("VIRTUAL_FILE_ARRAY");
  /**
   * The IDE names this key copyProvider, and the other provider keys likewise in camel case.
   */
  public static final DataKey<CopyProvider> COPY_PROVIDER = DataKey.create("COPY_PROVIDER");
  public static final DataKey<CutProvider> CUT_PROVIDER = DataKey.create("CUT_PROVIDER");
  public static final DataKey<PasteProvider> PASTE_PROVIDER = DataKey.create("PASTE_PROVIDER");
  public static final DataKey<DeleteProvider> DELETE_ELEMENT_PROVIDER = DataKey.create("DELETE_ELEMENT_PROVIDER");
}
