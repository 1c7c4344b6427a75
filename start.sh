#!/bin/bash
# The start: the stand-ins of stubs/, then MyApplication and the launcher activity in Robolectric,
# with SP_choose_base_url and APK_CONF_IS_ENCRYPT pointing at the stand-in backend. Prints the screens.
#   bash start.sh                                  first start: stops at the login screen (privacy notice)
#   bash start.sh TX1001/13800000001/pass1001      accepts the notice and logs in as that driver
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Dlogin=$1} 2>&1 | grep -E "^(screen|dialog|reached|\[stubs\])"
