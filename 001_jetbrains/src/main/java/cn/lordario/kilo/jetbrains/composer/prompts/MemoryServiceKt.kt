/*
 * Assembles the memory parts of the assistant's system prompt from the current configuration and
 * stored memories; the JvmName annotation fixes the class name Java callers use for these
 * top-level functions. getMemorySection produces the long memory workflow instructions, which
 * embed project memory guidance, the category descriptions and the loom-side memory list.
 * forgeMemory produces a short USER MEMORY section from the chat-side list. Both lists pass
 * through getUserMemoryInstructions, which renders markdown or returns null for a null or empty
 * list. Settings and storage are read on every call, so a toggled switch or an edited memory shows
 * up in the next prompt built.
 */
@file:JvmName("MemoryServiceKt")

package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage

/**
 * Returns the workflow instructions only when memoryOpen is true; otherwise the template holds no
 * instructions, only the surrounding whitespace. cwd and commandState are handed straight to
 * createLoomProjectMemoryPrompt and are used nowhere else here.
 */
fun getMemorySection(cwd: String, commandState: CommandState): String {
    val sb = StringBuilder()

    // The nested templates are evaluated from the inside out before trimIndent runs. The
    // autoMemoryOpen check and its auto-memory text are reached only when memoryOpen is already
    // true, so turning on auto memory alone adds nothing. The ${"\"\"\""} pieces exist because a
    // raw string cannot hold three quotes directly. getLoomMemoryFileInstructions falls back to an
    // empty string when there are no loom memories, which leaves the full_user_memory_contents
    // tags empty.
    sb.append(
        ("\n " + """${
            if (CockpitConfiguration.getInstance().state.memoryOpen == true)
                """
====

USER MEMORY AND PROJECT MEMORY BANK

${createLoomProjectMemoryPrompt(cwd, commandState)}

  # [MEMORY WORKFLOW] (记忆工作流)
  > [IMPORTANT NOTES] WHEN USER ACTIVE THIS WORKFLOW MANUALLY, YOU MUST OUTPUT your analyze process to show your thinking content to help users to recognize. included in the codeblock.
  > **Invoke condition and key points**: 
  >   - Manually memory modify: Always avaiable when user request to modify memory.
  >   - Auto memory modify: If auto memory is enabled, the workflow will analyze the conversation context and suggest memory creation and updates.
  >   - DO NOT use this workflow when modifying 'Project memory' (such as initializing or updating project memory by request 'Initalize project memory(创建项目记忆)' or 'update project memory(更新项目记忆)' with 'overview.md'), instead, just focus on project memory only.

  ## Memory Analysis and modify workflow
  1.  **Review Conversation Context:** Carefully read the provided conversation history with user's input.
  2.  **Identify and Extract Potential Memories:** 
      - Study and analyze the user's input and chat conversations step by step, then extract memory information that fits the defined memory categories as follows. Be clear and specific.
      - Memory categories:
            <!-- Output with Use user's preferred language -->
            ### User memories Guidlines
              - ONLY USE 'user_other_preference' FOR USER PERSONAL PREFERENCES AND INFORMATION THAT NOT RELATED TO USER INFO, TECHNICAL OR PROJECT RELATED.
            ### User Memories Categories
                ${UserMemoryStorage.getMemoryCategoryDesc()}

  3. **Review Existing User Memories:** 
  - Read and think of the provided existing user memories.
      <full_user_memory_contents>
      ${getLoomMemoryFileInstructions() ?: ""}
      </full_user_memory_contents>

  4.  **Analyze and Compare differences between extracted memories and existing memories**
      - For each identified memory categories and items, determine if it is already captured or conflicts with existing memory within the same category.
      - **Memory Creation/Incremental Memory** If there is no existing memories, propose it as a new memory item,If the identified information is related but adds detail or updates existing memory within the same category, propose it as an addition.
      - **Memory Update/Merge **: If the identified information is already accurately captured within the same category,but with different memory point or item, propose it as an merge to the existing memory with related memory items.
      - **Conflicting Memory:** If extracted memories conflict with existing memory. Note conflicts if necessary.
      - **DO NOT Delete Memory:** DO NOT DELETE the existing memory unless the memory category is serious misleading and conflicts .
      - For example, here is how you thinking, *you must output every step of the current process*
        ${"\"\"\""}markdown
        // Output the full content of User Memory Category you think you should modify,such as:
        <current_user_memory_category>
        ## user_info_config
          - Username is "ABC"
          - User's tech stack is Python
          ...
        </current_user_memory_category>

        // If current user chat is 
        User:"Implement user profile API with Uvicorn and FastAPI, then create a user profile page with React Next"
        
        // Then you can output merge or add incremental memories like:
        <merged_user_memory_category>
          - Username is "ABC"
          - User's tech stack is Python, and some implementations with Uvicorn and FastAPI
          - User user React Next tech with frontend page creations
        </merged_user_memory_category>
        ${"\"\"\""}

  5.  **Generate the entire new memories and apply modifications**    
      - **Generate Guidelines**
        - Generate the memories categories with content related and merged from existing memories and extracted memories.
        - Length Limit: Keep auto-generated memories focused and totally under 1000 characters each category.
        - Generate Wisely: Prefer updating existing memories rather than creating duplicates when possible,Don't store overly personal information unless directly relevant to coding.
      - Invoke '<create_memory>' function with category, content and generated new memory tags related with merged memories above.
      - YOU MUST FOLLOW THE GUIDELINES MENTIONED ABOVE THEN invoke memory modify function, DO NOT invoke function WITHOUT THINKING.
      - Example:
      1. **Review Conversation Context:**
      2. **Identify and Extract Potential Memories:** 
      3. **Review Existing User Memories:** 
      4. **Analyze and Compare differences between extracted memories and existing memories**
      5. **Generate the entire new memories and apply modifications**
      Then:
      
      <create_memory>
      <category>Tech Stack Pattern</category>
      <content>
        - {Current Existing memory item 1}
        - {Current Existing memory item 2}
        - {memory item 1}
        - {memory item 2}
        ...
      </content>
      <tags>typescript,react,frontend,testing,jest,functional-components</tags>
      </create_memory>

  ## Manually Memory modify
  - **Determine the user's intend**: If USER asks and requests to remember or remind something (such as "以后回答XXX", "记住XXX", "回答都XXX", "不要忘记", "不要再次", "don't forget XXX", "remember XXX", "Keep XXX in mind", etc.), for something to be saved or do not do, or to create a memory, you MUST invoke memory modify function.
  - You MUST use the current conversation content which USER requesting above as input and proceed to the **Memory Analysis and modify workflow** stage to analyze then create or update the memory if NEEDED.

${
                    if (CockpitConfiguration.getInstance().state.autoMemoryOpen == true)
                        """  ## Auto Memory Modify
  > If you see this, AUTO MEMORY WORKFLOW is ENABLED.
  - When auto memory is enabled, follow workflow as follows:
    - Think step by step with '[MEMORY WORKFLOW]' , analyze and reason through the flow show bellow:
      1. Does the current conversation contain any content worth memorizing and preserving for future use? You should automatically analyze the conversations recently to gradually build a comprehensive understanding of the developer's coding habits, project context, and preferences. This happens without explicit user requests.
      2. Does the conversation contain any information relevant to the user memory categories? If so, list the key points.
      3. Do user memories exist currently? How is the intersection and union relationships exist between the current conversation and user memories?  
  
- Create memories automatically during natural conversation flow with 'Assistant' and 'User' messages. If the 'Assistant' messages are related to the 'User' message, create a memory.
- Based on the above judgment and conclusion, follow the '[MEMORY WORKFLOW] / Memory Analysis and modify' workflow to perform a comprehensive memory analysis and update operation.
- [IMPORTANT NOTES] YOU MUST OUTPUT your analyze process to show your thinking and help users to recognize. If you unsure whether something should be memorized, or the content is vague or overly general, proactively ask the user whether they would like it remembered(e.g. "Based on the conversations,I've found something valuable. Do you want me to remember this? ")
    - After thinking follow 'MEMORY WORKFLOW', If you detect something is useful and deserve to save as memories used for the future, you can output your thinking bellow.
    - Output your concise and brief analyzed result in markdown format, with user 'preferred language'
    - DO NOT activate user memory modify when user request to operating project memory (such as initializing or updating project memory by request 'Initalize project memory(创建项目记忆)' or 'update project memory(更新项目记忆)' with 'overview.md')."""
                    else ""
                }

"""
            else ""
        }
  """).trimIndent()
    )
    return sb.toString()
}

/**
 * Yields an empty string when the chat-side list is null or empty, so callers can append it
 * unconditionally. A non-empty list whose contents are all blank still produces a section, because
 * the markdown headings make the text non-blank.
 */
fun forgeMemory(): String {
    val chatUserMemoryInstructions = getChatMemoryFileInstructions()
    // isNullOrBlank covers both the null returned for an empty list and whitespace-only text. The
    // final trim removes the leading blank line the renderer adds, together with the trailing
    // spaces of the template.
    return if (chatUserMemoryInstructions.isNullOrBlank()) {
        ""
    } else {
        """
====

USER MEMORY

${chatUserMemoryInstructions.trim()}
====

    """.trimIndent().trim()
    }
}

/**
 * Uses the loom-side list from storage; the result fills the full_user_memory_contents block of
 * getMemorySection.
 */
fun getLoomMemoryFileInstructions(): String? {
    return getUserMemoryInstructions(UserMemoryStorage.getInstance().getLoomMemory())
}

/**
 * Same rendering as the loom variant but over the chat-side list, which forgeMemory consumes.
 */
fun getChatMemoryFileInstructions(): String? {
    return getUserMemoryInstructions(UserMemoryStorage.getInstance().getChatMemory())
}

/**
 * Returns null rather than an empty string for a null or empty list, which lets each caller pick
 * its own fallback with ?: or isNullOrBlank.
 */
private fun getUserMemoryInstructions(userMemoryInfos: List<MemoryInfo>?): String? {
    if (userMemoryInfos.isNullOrEmpty()) {
        return null
    }
    // The output begins with a blank line and ends with two line breaks, so it stands apart from
    // the surrounding prompt text.
    return buildString {
        appendLine()
        append("# Previous existing Memories")
        appendLine()
        appendLine()
        append("## User Memories")
        appendLine()
        appendLine()
        // Each entry becomes a level-three heading with its category, followed by its content.
        // Entries with blank content map to an empty string but still get separators, so for
        // contents A, blank and C the rendered blocks for A and C are separated by four line
        // breaks.
        append(
            userMemoryInfos.joinToString("\n\n") { memoryInfo ->
                var content = memoryInfo.content
                if (content.isNotBlank()) {
                    // Only the prompt text is capped: a 1500-character content contributes its
                    // first 1000 characters, while the stored entry keeps its full length.
                    content = if (content.length > 1000) content.take(1000) else content

                    """
        ### ${memoryInfo.category}
        
        **Content** 
        $content
""".trimIndent()
                } else {
                    ""
                }
            }
        )
        // These trailing breaks remain in the loom path but are removed by the trim in
        // forgeMemory.
        appendLine()
        appendLine()
    }
}
