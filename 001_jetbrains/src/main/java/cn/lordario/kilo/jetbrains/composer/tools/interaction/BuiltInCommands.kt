package cn.lordario.kilo.jetbrains.composer.tools.interaction

/**
 * The slash commands that ship with the plug-in, by name. run_slash_command looks commands up here only.
 */
val BUILT_IN_COMMANDS: Map<String, Command> = listOf(
    Command(
        name = "init",
        filePath = "<built-in>/init",
        description = "Analyze the codebase and write an AGENTS.md file for future tasks",
        content = """
Study this project so that later tasks can start from a written summary of it:
1. List the top-level files and folders, then read the build files, the README and the main entry points.
2. Find out how the project is built, tested, linted and run, including any single-test command.
3. Note the code style and conventions the sources follow (language level, formatting, naming, error handling).
4. Note the architecture: main modules, how they depend on each other, and where the important logic lives.
5. Write what you learned to AGENTS.md in the project root, concise and specific to this project.
   If AGENTS.md exists already, improve it instead of replacing what is still correct.
""".trim(),
    ),
    Command(
        name = "test",
        filePath = "<built-in>/test",
        description = "Write or extend tests for the code in question and run them",
        argumentHint = "the code or feature to test",
        content = """
Write tests for the code named in the arguments (or, without arguments, for the code changed last):
1. Find the test framework and the folder layout the project already uses, and follow them.
2. Cover the normal path, the edge cases and the error paths, one short test each.
3. Run the tests with the project's own command and fix what fails.
""".trim(),
    ),
).associateBy { it.name }
