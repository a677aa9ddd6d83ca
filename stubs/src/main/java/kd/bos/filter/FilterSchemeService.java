package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

/** Stand-in for the platform's FilterSchemeService: picks the default scheme among a form's schemes. */
public class FilterSchemeService {

    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
        if (schemes == null) {
            return null;
        }
        for (FilterScheme scheme : schemes) {
            if (scheme.isDefault()) {
                return scheme;
            }
        }
        return null;
    }
}
