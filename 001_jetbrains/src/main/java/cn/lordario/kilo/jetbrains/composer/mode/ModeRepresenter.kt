/*
 * Customizes SnakeYAML output for mode data. GroupOption beans are dumped as plain maps without a
 * class tag, and null bean properties are dropped. Each ModeToolGroupConfig becomes either a
 * lowercase group-name string or a two-element [name, options] sequence. The nested handler calls
 * back into this representer through two lambdas, so options go through the normal bean
 * representation and its null filtering.
 */
package cn.lordario.kilo.jetbrains.composer.mode

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.introspector.Property
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Represent
import org.yaml.snakeyaml.representer.Representer

class ModeRepresenter(options: DumperOptions) : Representer(options) {
    init {
        // Tagging GroupOption as a map keeps a Java class tag out of the dump.
        this.addClassTag(GroupOption::class.java, Tag.MAP)
        // The lambdas give the nested handler access to this representer's scalar and data
        // methods.
        this.representers[ModeToolGroupConfig::class.java] = ModeToolGroupConfigRepresent(
            { tag, value -> this.representScalar(tag, value) },
            { data -> this.representData(data) }
        )
    }

    override fun representJavaBeanProperty(
        javaBean: Any?,
        property: Property?,
        propertyValue: Any?,
        customTag: Tag?
    ): NodeTuple? {
        // 过滤掉空值
        if (propertyValue == null) {
            // Returning null omits the property entirely, so an unset field such as a null
            // description never appears in the YAML.
            return null
        }
        return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag)
    }

    /**
     * 自定义 ModeToolGroupConfig 序列化逻辑
     */
    private class ModeToolGroupConfigRepresent(
        private val defaultScalarNodeHandler: (Tag, String?) -> Node,
        private val defaultRepresenterHandler: (Any) -> Node
    ) : Represent {
        override fun representData(data: Any?): Node? {
            // Input that is not a config becomes null here and takes the scalar branch.
            val groupConfig = data as? ModeToolGroupConfig

            // 如果有选项配置，使用数组格式 [groupName, options]
            return if (groupConfig?.groupOption != null) {
                // 创建 GroupName 节点
                val groupNameNode = defaultScalarNodeHandler(
                    Tag.STR, groupConfig.group?.name?.lowercase()
                )

                // 创建 GroupOptions 节点
                val groupOptionsNode = defaultRepresenterHandler(groupConfig.groupOption!!)

                // 创建序列节点（数组格式）
                val sequence = SequenceNode(
                    Tag.SEQ,
                    listOf(groupNameNode, groupOptionsNode),
                    DumperOptions.FlowStyle.AUTO
                )
                // AUTO flow style leaves the choice between block and flow layout to the dumper
                // options.
                sequence
            } else {
                // 如果没有选项配置，使用字符串格式
                defaultScalarNodeHandler(Tag.STR, groupConfig?.group?.name?.lowercase())
            }
        }
    }

}
