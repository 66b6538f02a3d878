/* Opens a web page once the app is uninstalled: a detached process watches the app's folder. */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <sys/file.h>
#include <sys/wait.h>
#include <unistd.h>

/*
 * The watcher: off the caller's session and streams; polls until path is gone, then opens url. It holds an
 * exclusive lock on the file lock while it lives; one that can't take it leaves at once: one watcher per folder.
 */
static void watch(const char *path, const char *lock, int osVersion, const char *url)
{
	int fd, max;

	setsid();
	fd = open("/dev/null", O_RDWR);
	dup2(fd, 0);
	dup2(fd, 1);
	dup2(fd, 2);
	if (access(path, F_OK) != 0)
		_exit(0);
	max = (int) sysconf(_SC_OPEN_MAX);
	for (fd = 3; fd < max; fd++)
		close(fd);
	fd = open(lock, O_RDWR | O_CREAT | O_CLOEXEC, 0600);
	if (fd < 0 || flock(fd, LOCK_EX | LOCK_NB) != 0)
		_exit(0);
	while (access(path, F_OK) == 0)
		sleep(1);
	if (osVersion >= 17)
		execlp("am", "am", "start", "--user", "0", "-a", "android.intent.action.VIEW", "-d", url, (char *) NULL);
	else
		execlp("am", "am", "start", "-a", "android.intent.action.VIEW", "-d", url, (char *) NULL);
	_exit(1);
}

/* Double fork: the child exits at once and is reaped here, so the watcher is nobody's zombie. */
JNIEXPORT void JNICALL Java_com_telnono_flashlight_jni_NativeMethodFactory_uninstall(JNIEnv *env, jclass cls,
		jstring appPath, jint osVersion, jstring url)
{
	const char *path = (*env)->GetStringUTFChars(env, appPath, NULL);
	const char *link = (*env)->GetStringUTFChars(env, url, NULL);
	const char *slash = strrchr(path, '/');
	char lock[PATH_MAX];
	pid_t pid;

	/* the lock file lies in the app's data folder, beside the watched one */
	snprintf(lock, sizeof lock, "%.*s/uninstall.lock", slash ? (int) (slash - path) : 0, path);
	pid = fork();
	if (pid == 0) {
		if (fork() == 0)
			watch(path, lock, osVersion, link);
		_exit(0);
	}
	if (pid > 0)
		waitpid(pid, NULL, 0);
	(*env)->ReleaseStringUTFChars(env, appPath, path);
	(*env)->ReleaseStringUTFChars(env, url, link);
}
