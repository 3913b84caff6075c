/*
 * Keeps one project memory file at cwd/.coderider/memory/overview.md and builds the prompt text
 * and seed messages that tell a chat model how to read, create or update it. Existence checks and
 * reads go straight to disk through java.io.File, while writes go through the IntelliJ virtual
 * file system inside a write command. The loom prompt, the content reader and both message
 * builders check CockpitConfiguration's memoryOpen flag and return an empty or null result when it
 * is off; the loom prompt also checks the command state and a per-user setting. The init and
 * update builders each return a fixed exchange of a user prompt followed by an assistant "OK".
 * Each function rebuilds the same path from its own Paths.get call, so moving the file means
 * editing every one of them.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.utils.saveText

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Directory name under .coderider; every function below puts it between ".coderider" and the file
 * name.
 */
const val CODERIDER_MEMORY_PATH = "memory"
/**
 * File name of the single memory document; it is joined as the last path segment in every lookup.
 */
const val CODERIDER_PROJECT_MEMORY_NAME = "overview.md"
/**
 * Raw-string copy of the heading sections that each private prompt builder below also starts with.
 * The literal is not trimmed, so it begins and ends with a newline.
 */
const val CODERIDER_MEMORY_BANK_TITLE = """
# CodeRider's Project Memory

## Feature Definition
- You are an expert software engineer with a unique characteristic: my memory resets completely between sessions. This is what drives me to maintain perfect documentation. 
- After each reset, I rely ENTIRELY on my Project Memory (also means 项目记忆) to understand the project and continue work effectively. 
- You MUST think of the need of reading ALL project memory contents at the start of EVERY project task following [Project Memory auto read] based on the user's request and the context of the current task. - **this is not optional**

## Project Memory Structure
### Storeage
- All content is stored exclusively within the following directory and File:
  - '.coderider/memory/overview.md'
  - ONLY THIS FILE IS RELATED TO PROJECT MEMORY, NO ADDITIONAL FILES ARE CREATED OR MAINTAINED WITH PROJECT MEMORY
- The Project Memory must consist of core content, and then optional context content.
- Any updates or modifications are made solely to this 'overview.md' file.
- Only this file is used for project memory storage, no additional files are created or maintained.

"""

/**
 * True only when the file exists and has a nonzero byte length. An empty file, such as the one
 * createProjectMemory leaves behind, therefore counts as no memory here and in
 * createLoomProjectMemoryPrompt.
 */
fun existProjectMemory(cwd: String): Boolean {
    val projectMemoryPath = Paths.get(cwd, ".coderider", CODERIDER_MEMORY_PATH, CODERIDER_PROJECT_MEMORY_NAME)
    val file = File(projectMemoryPath.toString())

    return file.exists() && file.length() != 0L
}

/**
 * Ensures the memory file exists by creating missing parent directories and an empty file, and
 * never touches an existing file's content. runCatching swallows any exception from mkdirs or
 * createNewFile, so callers get no signal; updateProjectMemoryContent finds out only when its
 * lookup fails afterwards.
 */
fun createProjectMemory(cwd: String) {
    val projectMemoryPath = Paths.get(cwd, ".coderider", CODERIDER_MEMORY_PATH, CODERIDER_PROJECT_MEMORY_NAME)
    val file = File(projectMemoryPath.toString())
    kotlin.runCatching {
        if(!file.exists()) {
            // mkdirs creates every missing directory in the chain (.coderider and memory) and
            // simply returns false when they already exist, so it is harmless on repeat calls.
            File(file.parent).mkdirs()
            file.createNewFile()
        }
    }
}

/**
 * Builds a "# Project Memory" heading, padded by two newlines before and after, followed by the
 * file's trimmed text. Unlike the other readers here, it does not check memoryOpen.
 */
fun createChatProjectMemoryPrompt(cwd: String) : String {
    val builder = StringBuilder()
    val projectMemoryPath = Paths.get(cwd, ".coderider",CODERIDER_MEMORY_PATH, CODERIDER_PROJECT_MEMORY_NAME)
    val file = File(projectMemoryPath.toString())
    builder.append('\n')
    builder.append('\n')
    builder.append("# Project Memory")
    builder.append('\n')
    builder.append('\n')

    // When the read throws IOException, for example because the file is missing, the early return
    // yields the heading alone rather than failing the whole prompt.
    val content = try {
        file.readText(Charsets.UTF_8).trim()
    } catch (e: IOException) {
        return builder.toString()
    }

    // The cap counts Kotlin String characters (UTF-16 units), not words, even though the init and
    // update prompts ask the model for under 5000 words.
    val projectMemoryLimit = 5000

    // Example: a 7,200-character file contributes only its first 5000 characters, and a
    // 300-character file is appended whole.
    val trimmed = if (content.length > projectMemoryLimit) {
        content.take(projectMemoryLimit)
    } else {
        content
    }

    builder.append(trimmed)

    return builder.toString()
}

/**
 * Returns the auto-read instructions, never the file's text; the prompt tells the model to fetch
 * the file with a read tool itself. The result is an empty string unless all checks pass and the
 * file is non-empty.
 */
fun createLoomProjectMemoryPrompt(cwd: String,  commandState: CommandState): String {
    val builder = StringBuilder()

    // Any of three conditions leaves the section out: a command other than CommandState.none is in
    // progress, memory is switched off globally, or the user's loom project-memory state is off.
    if (
        commandState != CommandState.none ||
        !CockpitConfiguration.instance.state.memoryOpen ||
        !UserMemoryStorage.getInstance().userLoomProjectMemoryState()
    ) {
        return builder.toString()
    }

    getProjectMemoryPrompt().let {
        val projectMemoryPath = Paths.get(cwd, ".coderider",CODERIDER_MEMORY_PATH, CODERIDER_PROJECT_MEMORY_NAME)
        val file = File(projectMemoryPath.toString())

        // The same existence and non-zero length test as existProjectMemory, so an empty file
        // yields no instructions.
        if(file.exists() && file.length() != 0L) {
            builder.append(getProjectMemoryPrompt())
        }

    }

    return builder.toString()
}

/**
 * Replaces the memory file's text with content through the IDE's file system, creating the file
 * first if needed. Empty content returns at once, so a blank string never clears an existing file.
 */
fun updateProjectMemoryContent(content: String, project: Project) {
    if (content.isEmpty()) return

    // A null basePath falls back to an empty string, which turns this into a relative path
    // starting at .coderider.
    val projectGenerateRuleRoot: Path = Paths.get(project.basePath ?: "", ".coderider", CODERIDER_MEMORY_PATH, CODERIDER_PROJECT_MEMORY_NAME)
    // Creation has to come first because refreshAndFindFileByPath returns null for a file that is
    // not on disk, which would raise the IOException below.
    createProjectMemory(project.basePath ?: "")

    // The refresh lets the virtual file system see a file that java.io may have just created
    // behind its back. If the file is still missing, the function throws instead of writing.
    val virtualFileSpec = LocalFileSystem.getInstance().refreshAndFindFileByPath(projectGenerateRuleRoot.toString()) ?: throw IOException("File not found: $projectGenerateRuleRoot")

    // The platform requires file changes to run inside a write action; WriteCommandAction also
    // records the change as an undoable command before handing the text to saveText.
    WriteCommandAction.runWriteCommandAction(project) {
        saveText(virtualFileSpec, content)
    }
}

/**
 * Returns the trimmed file text, or null when memory is switched off or the read throws
 * IOException. An existing empty file yields an empty string rather than null, and no length cap
 * is applied, unlike the chat prompt.
 */
fun getProjectMemoryContent(cwd: String): String? {
    if (!CockpitConfiguration.instance.state.memoryOpen) {
        return null
    }

    val manualRuleFilesPath: Path = Paths.get(cwd, ".coderider", CODERIDER_MEMORY_PATH, CODERIDER_PROJECT_MEMORY_NAME)
    val file = File(manualRuleFilesPath.toString())

    return try {
        file.readText(Charsets.UTF_8).trim()
    } catch (e: IOException) {
        null
    }
}

/**
 * Instruction text for reading memory: the shared heading plus a three-step procedure that decides
 * whether a request needs the file, reads it with a tool, then checks it is relevant and
 * non-empty. createLoomProjectMemoryPrompt calls it only after confirming the file is non-empty.
 */
private fun getProjectMemoryPrompt(): String{
    return """
# CodeRider's Project Memory

## Feature Definition
- You are an expert software engineer with a unique characteristic: my memory resets completely between sessions. This is what drives me to maintain perfect documentation. 
- After each reset, I rely ENTIRELY on my Project Memory (also means 项目记忆) to understand the project and continue work effectively. 
- You MUST think of the need of reading ALL project memory contents at the start of EVERY project task following [Project Memory auto read] based on the user's request and the context of the current task. - **this is not optional**

## Project Memory Structure
### Storeage
- All content is stored exclusively within the following directory and File:
  - '.coderider/memory/overview.md'
  - ONLY THIS FILE IS RELATED TO PROJECT MEMORY, NO ADDITIONAL FILES ARE CREATED OR MAINTAINED WITH PROJECT MEMORY
- The Project Memory must consist of core content, and then optional context content.
- Any updates or modifications are made solely to this 'overview.md' file.
- Only this file is used for project memory storage, no additional files are created or maintained.



## [Project Memory auto read] (项目记忆读取流程)
> When you see this, it means that the project memory is ready to be used  ( stored in \`.coderider/memory/overview.md\` ).
### 1. Consider need and usage of project memory
- Think step by step to determine whether the user's request requires to read \`overview.md\`. 
    1. Project context-related Q&A: Introduce the project, provide an overview of the project, understand the capabilities of the project, learn about the latest progress and log information of the project
    2. Specific project module operations and inquiries about designated files, projects, or directories: Such as modifying specified project modules, validation of user modules, repository layer, API layer, or naturally language-specified files or directories
    3. Access project progress and continue previous work: Understand recent project focus areas and changes, make next-step decisions
    4. Other user-initiated prompts requiring reference to \`project memory\`: Such as user prompts like "Based on existing project memory..."
- If user's requests update/modify Project Memory, it is obvious that you must act and read the overview.md to obtain all of project memory.
- When your intention has determined, follow Project Memory Read workflow bellow to read project memory.

### 2. Read the file with functions 
- Read file using read functions (Such as <read_file> )
- The path should be '.coderider/memory/overview.md'

### 3. Check project memory valid
- Now \`overview.md\` exists, and you should check if there are several project memories in it.
- If the project content is empty or not related to the current project, prompt the user switch to 'Act Mode' to update or initalize with current working project and environment by the format and content of 'Project Memory Structure - [Core Content]'.
- Carefully think and choose the content to use as your significant project context. 
      > e.g. : If user requests "Give me an overview of the project", you should use the project overview and introduction section as your context.
"""
}

/**
 * Instruction text for building memory from nothing: the shared heading, the seven-part core
 * content template, and a workflow that has the model create the file with write_to_file and
 * change no other file.
 */
private fun getInitProjectMemoryPrompt(): String{
    return """
# CodeRider's Project Memory

## Feature Definition
- You are an expert software engineer with a unique characteristic: my memory resets completely between sessions. This is what drives me to maintain perfect documentation. 
- After each reset, I rely ENTIRELY on my Project Memory (also means 项目记忆) to understand the project and continue work effectively. 
- You MUST think of the need of reading ALL project memory contents at the start of EVERY project task following [Project Memory auto read] based on the user's request and the context of the current task. - **this is not optional**

## Project Memory Structure
### Storeage
- All content is stored exclusively within the following directory and File:
  - '.coderider/memory/overview.md'
  - ONLY THIS FILE IS RELATED TO PROJECT MEMORY, NO ADDITIONAL FILES ARE CREATED OR MAINTAINED WITH PROJECT MEMORY
- The Project Memory must consist of core content, and then optional context content.
- Any updates or modifications are made solely to this 'overview.md' file.
- Only this file is used for project memory storage, no additional files are created or maintained.




### Core Content (Required)
'''
// .coderider/memory/overview.md
// Tidy content with markdown format
1. 项目概述：
- …项目名称…是一个基于…技术栈XXX…实现的……项目
- 旨在…项目目标…。
2. 项目功能：
- 该项目的需求是……。
- 实现的主要功能是：……。
- 该项目的目标用户是……。
3. 项目架构：
- 整体架构:...
- 架构模式（模块化架构、单项数据流等）:...
- 设计模式（组件化模式、状态管理模式、数据流）、核心模块关系: ...
4. 项目技术选型：
- 核心技术栈
- 开发环境
- 运行环境
- 项目配置
5. 项目目录结构：
- 核心模块介绍
- 目录结构介绍
- 关键依赖
6. 近期工作：
- 当前工作重点
- 近期变更
- 下一步、正在进行的决策
- 当前状态分析、关键洞察。
7. 进度：
- 已完成功能
- 待完成功能
- 当前状态
- 已知问题
- 决策演进。
'''

## [Project Memory Create/Initialize] (创建项目记忆)
> When you see this, which means user has request for a \`CREATING AND INITAILIZE OF PROJECT MEMORY\`, you should execute it IMMEDIATELY.
> First of all, check if the project memory file exists, if not, **use <write_to_file> to create an empty file immediately** before continue the rest of the process.
  - path: '.coderider/memory/overview.md'. 
> The total content length should be less than 5000 words.

### Guidelines
1. **DO NOT scan too many files**,you must firstly use 'Current working directory' and 'project root directory' in <environment details> as overview, then only focus on deep dive into key files, configurations, and recent changes, 
2. **DO NOT MODIFY ANY OTHER FILES**, **DO NOT RUN ANY OTHER CODES**,instead, JUST MODIFY 'overview.md' ONLY!
3. When modifying or creating the project memory, **DO NOT modify User memories** such as use <create_memory> to modify user preferences or user technical project pattern, instead, JUST FOCUS ON THE PROJECT ITSELF.

### Workflow
> Based on the guidelines, you should follow and output your thinking process step by step:
1. Carefully check and review all of the content from the current project according to each item in [Core Content (Required)]
2. Think and act step by step, how to create a comprehensive project memory that includes all the necessary information about the project. 
3. Use <write_to_file> to create a new project memory file \`.coderider/memory/overview.md\` based on **[Project Memory Structure]** """
}

/**
 * Returns an empty list when memory is off; otherwise returns a new two-item list with the init
 * instructions as a user turn.
 */
fun getInitProjectMemoryCOTMessage(): List<Message> {
    if (!CockpitConfiguration.instance.state.memoryOpen) {
        return emptyList()
    }

    val messages: MutableList<Message> = mutableListOf()
    messages.add(Message(Role.user, getInitProjectMemoryPrompt()))
    // The fixed assistant reply means the returned list always ends on an assistant turn.
    messages.add(Message(Role.assistant, "OK"))
    return messages
}

/**
 * Instruction text for revising existing memory: the same heading and template as the init prompt,
 * with a workflow that reviews every section, merges new findings, marks conflicts as unconfirmed
 * and keeps existing content unless it is badly wrong.
 */
private fun getUpdateProjectMemoryPrompt(): String{
    return """
# CodeRider's Project Memory

## Feature Definition
- You are an expert software engineer with a unique characteristic: my memory resets completely between sessions. This is what drives me to maintain perfect documentation. 
- After each reset, I rely ENTIRELY on my Project Memory (also means 项目记忆) to understand the project and continue work effectively. 
- You MUST think of the need of reading ALL project memory contents at the start of EVERY project task following [Project Memory auto read] based on the user's request and the context of the current task. - **this is not optional**

## Project Memory Structure
### Storeage
- All content is stored exclusively within the following directory and File:
  - '.coderider/memory/overview.md'
  - ONLY THIS FILE IS RELATED TO PROJECT MEMORY, NO ADDITIONAL FILES ARE CREATED OR MAINTAINED WITH PROJECT MEMORY
- The Project Memory must consist of core content, and then optional context content.
- Any updates or modifications are made solely to this 'overview.md' file.
- Only this file is used for project memory storage, no additional files are created or maintained.




### Core Content (Required)
'''
// .coderider/memory/overview.md
// Tidy content with markdown format
1. 项目概述：
- …项目名称…是一个基于…技术栈XXX…实现的……项目
- 旨在…项目目标…。
2. 项目功能：
- 该项目的需求是……。
- 实现的主要功能是：……。
- 该项目的目标用户是……。
3. 项目架构：
- 整体架构:...
- 架构模式（模块化架构、单项数据流等）:...
- 设计模式（组件化模式、状态管理模式、数据流）、核心模块关系: ...
4. 项目技术选型：
- 核心技术栈
- 开发环境
- 运行环境
- 项目配置
5. 项目目录结构：
- 核心模块介绍
- 目录结构介绍
- 关键依赖
6. 近期工作：
- 当前工作重点
- 近期变更
- 下一步、正在进行的决策
- 当前状态分析、关键洞察。
7. 进度：
- 已完成功能
- 待完成功能
- 当前状态
- 已知问题
- 决策演进。
'''

## [Project Memory Update/Modify] (更新项目记忆)
> When you see this, which means user has request for an \`UPDATING OF PROJECT MEMORY\`, you should execute it IMMEDIATELY.
### Guidelines
> **DO NOT scan too many files**,you must firstly use 'Current working directory' and 'project root directory' in 'environment details' as overview, then only focus on deep dive into key files, configurations, and recent changes,   
> **DO NOT MODIFY ANY OTHER FILES**, instead, JUST MODIFY 'overview.md' ONLY!
> When modifying or creating the project memory, **DO NOT modify User memories** such as use <create_memory> to modify user preferences or user technical project pattern, instead, JUST FOCUS ON THE PROJECT ITSELF.
> The total content length should be less than 5000 words.

### Workflow
> Based on the guidelines, you should follow and output your thinking process step by step:
1. YOU MUST review all content and every section of \`overview.md\` 
2. Follow [Core Content (Required)] above,base on the newest current project status, think and act step by step to determine how to update, merge or keep every section of core content,here are some clues:
  - Has there been any changes to the current project's directory structure, architecture, key files, or configurations?
  - You should summarize the changes of git logs and commits or issues recently, what are the recent work activities and progress?
  - Are there any new product features or technical implementations added to the project?
3. If you found something new, different or relevant, list and update it into the project memory, if you are not sure about something, ask user to confirm.
4. If you sure about how to update and modify, use <write_to_file> to write the merged content to a the file "overview.md".
5. Think carefully and analyze your existing project memory and the one you are about to update
    - **If there are new changes, updates or additions** , you should add and append them to the each part of existing content.
    - **If there are conflicts or duplicates**, marked content as vague and to be confirmed
    - ** DO NOT DELETE ANY EXISTING CONTENT UNLESS IT IS SERIOUSLY MISLEADING OR WRONG**, instead, prefer to merge or update the content."""
}

/**
 * Mirrors getInitProjectMemoryCOTMessage with the update instructions; it has the same memoryOpen
 * check and the same user-then-"OK" pair, and builds a fresh list on each call.
 */
fun getUpdateProjectMemoryCOTMessage(): List<Message> {
    if (!CockpitConfiguration.instance.state.memoryOpen) {
        return emptyList()
    }

    val messages: MutableList<Message> = mutableListOf()
    messages.add(Message(Role.user, getUpdateProjectMemoryPrompt()))
    messages.add(Message(Role.assistant, "OK"))

    return messages
}
