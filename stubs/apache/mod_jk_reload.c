/*
 * Stand-in (stubs/apache): the JkWorkersFileReload directive of the connector module that the
 * installer ships. Debian's mod_jk, the module used here in its place, has no such directive, so
 * Apache would refuse the mod_jk.conf the installer writes. This module accepts the directive,
 * checks that its value is a number of seconds, and does nothing more: it does not reload
 * workers.properties. Build: apxs -c stubs/apache/mod_jk_reload.c
 */
#include "httpd.h"
#include "http_config.h"

#include <stdlib.h>

static const char *set_workers_file_reload(cmd_parms *cmd, void *dummy, const char *seconds)
{
    char *end;
    strtol(seconds, &end, 10);
    return (*seconds == '\0' || *end != '\0') ? "JkWorkersFileReload takes a number of seconds" : NULL;
}

static const command_rec jk_reload_cmds[] = {
    AP_INIT_TAKE1("JkWorkersFileReload", set_workers_file_reload, NULL, RSRC_CONF,
                  "Interval in seconds to reload the workers file"),
    {NULL}
};

module AP_MODULE_DECLARE_DATA jk_reload_module = {
    STANDARD20_MODULE_STUFF, NULL, NULL, NULL, NULL, jk_reload_cmds, NULL
};
