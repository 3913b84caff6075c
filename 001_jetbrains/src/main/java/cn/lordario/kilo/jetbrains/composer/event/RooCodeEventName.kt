package cn.lordario.kilo.jetbrains.composer.event

/**
 * Each entry is itself a TaskEvent. TaskCreated, ModeChanged, ProviderProfileChanged, EvalPass and
 * EvalFail have no TaskEventName counterpart, so getName throws for them.
 */
enum class RooCodeEventName(value: String) : TaskEvent {
    // Task Provider Lifecycle
    TaskCreated("taskCreated"),

    // Task Lifecycle
    TaskStarted("taskStarted"),
    TaskCompleted("taskCompleted"),
    TaskAborted("taskAborted"),
    TaskFocused("taskFocused"),
    TaskUnfocused("taskUnfocused"),
    TaskActive("taskActive"),
    TaskInteractive("taskInteractive"),
    TaskResumable("taskResumable"),
    TaskIdle("taskIdle"),

    // Subtask Lifecycle
    TaskPaused("taskPaused"),
    TaskUnpaused("taskUnpaused"),
    TaskSpawned("taskSpawned"),

    // Task Execution
    Message("message"),
    TaskModeSwitched("taskModeSwitched"),
    TaskAskResponded("taskAskResponded"),
    TaskUserMessage("taskUserMessage"),
    TaskTokenUsageUpdated("taskTokenUsageUpdated"),
    TaskToolFailed("taskToolFailed"),

    // Configuration changes
    ModeChanged("modeChanged"),
    ProviderProfileChanged("providerProfileChanged"),

    // Evaluation
    EvalPass("evalPass"),
    EvalFail("evalFail"),
    /**
     * This semicolon ends the entry list so that members can follow.
     */
    ;

    override fun getName(): TaskEventName = TaskEventName.valueOf(name)
}
