/*
 * Clears the stored list of dismissed notification ids in the composer configuration just before
 * any plugin unloads or updates.
 */
package cn.lordario.kilo.jetbrains

import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration

import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor

class CodeRiderPluginCleaner : DynamicPluginListener {

  override fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
    ComposerConfiguration.getInstance().state.dismissedNotificationIds = null
  }
}
