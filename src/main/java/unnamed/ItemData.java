package unnamed;

public interface ItemData {
    /**
     * Start offsets into storyFlow, assumed ascending, so entry n+1 marks the end of group n.
     */
    int[] levelIndices  = {0, 3, 7, 11, 17, 20, 21, 22, 30, 31};

    /**
     * Number of stages: the entries in Renderable.stageMapIds.
     */
    int stageCount = Renderable.stageMapIds.length;
    /**
     * The story flow, one row per GameScreen.levelIndex: [0] map id of the stage, [1] event number
     * (-1: none), [2] trigger type that starts it, [3] text id of the current task (-1: none).
     */
    short[][] storyFlow = {
        {13, 9, 1, 517},
        {13, 10, 2, 517},
        {23, 3, 1, 521},
        {30, 1, 1, 522},
        {33, 2, 2, 553},
        {65, 5, 1, 522},
        {33, 5, 1, 553},
        {73, 1, 1, 522},
        {73, 2, 2, 525},
        {23, 4, 1, 526},
        {73, 3, 1, 526},
        {14, -1, -1, 526},
        {16, 1, 1, 526},
        {17, 1, 1, 526},
        {17, 2, 2, 526},
        {39, 1, 1, 526},
        {39, 2, 2, 550},
        {70, 1, 1, 527},
        {71, 1, 2, 527},
        {70, 2, 1, 528},
        {310, 1, 2, 555},
        {72, 1, 1, 528},
        {50, 1, 1, 529},
        {50, 3, 2, 555},
        {56, 1, 1, 530},
        {56, 2, 2, 551},
        {50, 2, 1, 551},
        {72, 3, 1, 531},
        {56, 3, 1, 531},
        {72, 4, 1, 531},
        {67, 1, 1, 531},
        {60, -1, 1, -1},
        {65, 1, 1, 531},
        {65, 2, 2, 552},
        {60, 2, 1, -1}
    };
}
