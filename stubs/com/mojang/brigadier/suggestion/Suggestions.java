// Replacement for brigadier (stubs/): the completions of a partial command line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
